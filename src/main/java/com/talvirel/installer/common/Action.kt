/*
 * A single navigation target, EXIT, usable wherever TypeNavigate is expected.
 */
package com.talvirel.installer.common

enum class Action : TypeNavigate {
    EXIT
}
