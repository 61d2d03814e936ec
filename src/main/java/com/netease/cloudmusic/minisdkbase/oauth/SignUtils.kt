/*
 * Produces SHA256withRSA signatures over request parameters, using the private key from
 * OAuthConst. sign flattens the map into a canonical string, then rsa256Sign decodes the Base64
 * PKCS#8 key, signs the UTF-8 bytes and returns the Base64 signature. Any exception becomes null,
 * which sign turns into an empty string.
 */
package com.netease.cloudmusic.minisdkbase.oauth

import android.util.Base64
import android.util.Log
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec

object SignUtils{

    private const val TAG = "SignUtils"

    private fun getPrivateKeyFromPKCS8(algorithm: String? = "RSA", key: String?): PrivateKey? {
        // A blank key gives null here, so the signing step that follows throws and rsa256Sign
        // returns null.
        if (algorithm.isNullOrBlank() || key.isNullOrBlank()) return null
        val keyFactory = KeyFactory.getInstance(algorithm)
        val encodedKey = Base64.decode(key, Base64.DEFAULT)
        return keyFactory.generatePrivate(PKCS8EncodedKeySpec(encodedKey))
    }

    // Joins the params (without "sign") as key=value pairs sorted by key, separated by '&'
    private fun getSignCheckContent(params: MutableMap<String, String>?): String? {
        if (params == null || params.isEmpty()) return null
        // Removes the entry from the caller's own map, so the map has no "sign" key after the
        // call.
        params.remove("sign")
        val content = StringBuffer()
        // Natural String order: {b=2, a=1} gives "a=1&b=2", and uppercase keys sort before
        // lowercase ones.
        val keys = params.keys.sorted()
        for (i in keys.indices) {
            val key = keys[i]
            content.append( if (i == 0) "" else "&")
            content.append("$key=${params[key]}")
        }
        return content.toString()
    }

    fun sign(params: MutableMap<String, String>?): String {
        return rsa256Sign(getSignCheckContent(params), OAuthConst.getPriKey()) ?: ""
    }

    fun rsa256Sign(content: String?, privateKey: String): String? {
        try {
            val priKey = getPrivateKeyFromPKCS8(key = privateKey)
            val signature = Signature.getInstance("SHA256WithRSA")
            signature.initSign(priKey)
            signature.update(content?.toByteArray(Charsets.UTF_8))
            // Base64.DEFAULT wraps long output across lines and ends it with a newline.
            return Base64.encodeToString(signature.sign(), Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "RSA content = $content")
        }
        return null
    }
}
