/*
 * An API answer with status 400 or above. The message is the server's detail text when it has
 * one, else the status.
 */
package com.bellebex.shorts

import java.io.IOException
import org.json.JSONObject

class ApiError(val status: Int, detail: Any?) :
    IOException(detail?.takeIf { it != JSONObject.NULL }?.toString()?.ifBlank { null } ?: "HTTP $status")
