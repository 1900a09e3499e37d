// Stand-in for the mini-program pay SDK that no registry serves: builds its result message.
package u1d9c.u1d53.u1897.u1897

import org.json.JSONObject

object u1d11 {
    fun ᢗ(message: String?, detail: String?, data: Any?): String = JSONObject()
        .put("message", message ?: JSONObject.NULL)
        .put("detail", detail ?: JSONObject.NULL)
        .put("data", data ?: JSONObject.NULL)
        .toString()
}
