/*
 * Gson-style model of a suggestion reply: the query and its suggestion list.
 */
package com.talvirel.installer.net.model.app

data class Application (
    val query : String,
    val suggestions : List<Suggestions>
)
