/*
 * Lists the file kinds a FileInfo entry can carry in its type field.
 */
package com.talvirel.installer.ui.files.model

enum class FileType {
    APK,
    APKS,
    APKZ,
    CACHE,
}
