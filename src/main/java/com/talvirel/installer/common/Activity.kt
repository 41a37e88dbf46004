/*
 * Names navigation targets: each screen object and the fragments inside it are TypeNavigate
 * values, so one parameter can name either.
 */
package com.talvirel.installer.common

object Activity {
    object Web : TypeNavigate {
        enum class Fragment : TypeNavigate {
            WEB_VIEW, SEARCH
        }
    }

    object Files : TypeNavigate {
        enum class Fragment : TypeNavigate {
            APPS, DOWNLOADS, UNPACKER_CACHE, INSTALL_APKS_FILE, FILE_MANAGER, SETTINGS
        }
    }
}
