/*
 * Holds one labelled, editable setting shown on the IP settings screen.
 */
package com.lanbevex.compose.pages.set_ip

data class IpBean(
    val label: String,
    var value: String
)
