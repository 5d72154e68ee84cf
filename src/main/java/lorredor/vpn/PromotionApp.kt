/*
 * Holds one promoted app's fields read from a JSON object, each falling back to an empty string
 * when its key is missing.
 */
package lorredor.vpn

import org.json.JSONObject

class PromotionApp(jsonData: JSONObject) {
    var cover: String? = jsonData.optString("cover", "")
    var avatar: String? = jsonData.optString("avatar", "")
    var title: String? = jsonData.optString("title", "")
    var description: String? = jsonData.optString("description", "")
    var appPackage: String? = jsonData.optString("package", "")
}
