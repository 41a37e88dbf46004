/*
 * Sort keys for ordering by name, date, size or type.
 */
package com.talvirel.installer.common

enum class TypeSort {
    NAME, DATE, SIZE, TYPE
}
