/*
 * Marker interface with no members; the navigation enums and objects implement it.
 */
package com.talvirel.installer.common

interface TypeNavigate {
}
