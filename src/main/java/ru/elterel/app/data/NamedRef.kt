/*
 * Serializable id and name pair; defaults fill in any field missing from the input.
 */
package ru.elterel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NamedRef(val id: Int = 0, val name: String = "")
