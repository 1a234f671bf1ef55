/*
 * Decides whether this install may run by checking a signed activation code against a hash of
 * device properties, alongside two stored shortcuts. getFingerprint hashes device fields into hex.
 * verifyCode checks the ECDSA signature over the decoded payload with the embedded public key,
 * then rejects a fingerprint mismatch or a past expiry. saveLicense verifies a code before storing
 * it. parseLicense re-verifies the stored code against a freshly computed fingerprint on every
 * call, so a changed device property invalidates it. isAuthorized ORs admin login, a
 * trusted-device flag and a valid license.
 */
package com.example.floatingqa.util

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 轻量本地授权闸门（网关式）
 * - 设备指纹：基于 ANDROID_ID + Build + 自定义盐，做 SHA-256 哈希
 * - 激活码：ECDSA P-256 签名（私钥签名，APK仅内置公钥）+ Base64 编码 + 按 4 位分组
 *   载荷：fingerprintHex|expireEpochSec|version
 *   最终字符串：Base64(payload) + "." + Base64(signature)
 * - 过期时间：expireEpochSec 为 UTC 秒
 * - 存储：SharedPreferences 保存许可证码与一次性授权标记
 */
object LicenseGate {

    /**
     * One preferences file holds both the license code and the trusted-device flag, under these
     * keys.
     */
    private const val NAME = "floating_qa_license"
    private const val KEY_LICENSE = "license_code"
    private const val KEY_DEVICE_TRUSTED = "device_trusted"

    // 内置公钥（Base64 DER: X.509 SubjectPublicKeyInfo）
    private const val PUBLIC_KEY_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE1jPo0PWOdGnk3opZRTJrDVV40fQXk2AAGRTmEDfmd5m5i7tDhO4ZKshNj2H8iYqEVK88+7G3UWh/i3EtMoEOkg=="


    // 固定内置盐
    private const val FP_SALT = "FloatingQA@2026"

    // 版本号（保留字段）
    private const val VERSION = 1

    data class LicenseInfo(
        val fingerprint: String,
        val expireEpochSec: Long,
        val version: Int
    ) {
        /**
         * The comparison is strict, so a license whose expiry equals the current second still
         * counts as valid.
         */
        fun isExpired(): Boolean {
            val now = System.currentTimeMillis() / 1000
            return now > expireEpochSec
        }

        /**
         * Formats in the device's default time zone, so the day shown can differ from the UTC day
         * of expireEpochSec.
         */
        fun expireDateString(): String {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            return sdf.format(Date(expireEpochSec * 1000))
        }
    }

    /** 获取设备指纹（64位十六进制SHA-256） */
    fun getFingerprint(ctx: Context): String {
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        // If getSerial throws, for instance without the needed permission, the older Build.SERIAL
        // field is used instead.
        val serial = try { Build.getSerial() } catch (_: Exception) { Build.SERIAL ?: "unknown" }
        val parts = arrayOf(
            androidId,
            serial,
            Build.BOARD ?: "",
            Build.BRAND ?: "",
            Build.MODEL ?: "",
            Build.FINGERPRINT ?: "",
            Build.HARDWARE ?: "",
            // 附加应用外部文件目录路径的哈希
            try {
                // Only the path's String hash code is mixed in, so a different external files path
                // changes the fingerprint.
                ctx.getExternalFilesDir(null)?.absolutePath?.hashCode()?.toString() ?: ""
            } catch (_: Exception) {
                ""
            }
        ).joinToString("|")
        val raw = "$FP_SALT|$parts"
        return sha256Hex(raw)
    }

    private fun sha256Hex(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 64 characters; verifyCode compares
        // fingerprints exactly, so the signed payload must use the same case.
        return digest.joinToString(separator = "") { b -> "%02x".format(b) }
    }

    // 读取内置公钥
    private fun publicKey(): PublicKey {
        // The key is decoded and rebuilt on every verification; nothing is cached.
        val der = Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT)
        val spec = X509EncodedKeySpec(der)
        val kf = KeyFactory.getInstance("EC")
        return kf.generatePublic(spec)
    }

    /** 是否已存在有效许可 */
    fun hasValidLicense(ctx: Context): Boolean {
        return parseLicense(ctx) != null
    }

    /** 解析（校验）已保存的激活码；失败返回null */
    fun parseLicense(ctx: Context): LicenseInfo? {
        val code = loadLicense(ctx) ?: return null
        return verifyCode(code, getFingerprint(ctx))
    }

    /** 验证任意激活码（不保存） */
    fun verifyCode(code: String, fingerprint: String): LicenseInfo? {
        return try {
            val normalized = decodeGrouped(code) ?: return null
            // With limit = 2 the split happens only at the first dot, so any later dot stays in
            // the signature part.
            val parts = normalized.split(".", limit = 2)
            if (parts.size != 2) return null
            val payloadB64 = parts[0]
            val sigB64 = parts[1]

            // The signature covers the UTF-8 bytes of the decoded payload text, so the signer must
            // sign exactly those bytes.
            val payload = String(Base64.decode(payloadB64, Base64.DEFAULT), Charsets.UTF_8)
            val sigBytes = Base64.decode(sigB64, Base64.DEFAULT)
            // verify ECDSA signature
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(publicKey())
            sig.update(payload.toByteArray(Charsets.UTF_8))
            if (!sig.verify(sigBytes)) return null

            // For example, a payload of the form hex|1700000000|1 yields three segments; a fourth
            // bar or a non-numeric expiry rejects the code.
            val segs = payload.split("|")
            if (segs.size != 3) return null
            val payloadFp = segs[0]
            val payloadExpire = segs[1].toLongOrNull() ?: return null
            val payloadVer = segs[2].toIntOrNull() ?: return null

            if (payloadFp != fingerprint) return null
            // The return null inside apply exits verifyCode itself, not just the lambda, so an
            // expired license yields null; otherwise the LicenseInfo becomes the value of the try.
            LicenseInfo(payloadFp, payloadExpire, payloadVer).apply {
                if (isExpired()) return null
            }
        } catch (_: Exception) {
            // Any decoding, key or parsing exception also maps to null, so callers only ever see a
            // valid result or null.
            null
        }
    }

    // 将任意输入按 4 位一组，用 '-' 连接
    fun formatCode(raw: String): String {
        // Standard Base64 contains no dash or space, so stripping them is lossless; for example,
        // "abcd efgh-ij" becomes "abcdefghij" and then "abcd-efgh-ij".
        val clean = raw.replace("-", "").replace(" ", "")
        return clean.chunked(4).joinToString("-")
    }

    // 将分组后（或未分组）的激活码还原为标准无分隔串
    private fun decodeGrouped(code: String): String? {
        val clean = code.replace("-", "").replace(" ", "")
        // Only empty input is rejected here; otherwise the stripped string is returned unchanged.
        if (clean.isEmpty()) return null
        return clean
    }

    /** 保存激活码到本地（保存为按 4 位分组的版本） */
    fun saveLicense(ctx: Context, code: String): Boolean {
        val normalized = code.replace("-", "").replace(" ", "")
        // Nothing is written unless the code verifies for this device now, so an expired or
        // foreign code leaves any earlier saved code in place.
        verifyCode(normalized, getFingerprint(ctx)) ?: return false
        val sp = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // The code is stored grouped, and verifyCode strips the dashes again when it is read back.
        sp.edit().putString(KEY_LICENSE, formatCode(normalized)).apply()
        return true
    }

    /** 读取已保存的激活码 */
    fun loadLicense(ctx: Context): String? {
        val sp = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return sp.getString(KEY_LICENSE, null)
    }

    /** 单次管理员授权：标记当前设备受信任 */
    fun markDeviceTrusted(ctx: Context) {
        // This object only ever sets the flag to true and never clears it.
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_DEVICE_TRUSTED, true).apply()
    }

    /** 当前设备是否已受信任（管理员单次授权标记） */
    fun isDeviceTrusted(ctx: Context): Boolean {
        return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_DEVICE_TRUSTED, false)
    }

    /** 统一判定：管理员已登录 OR 设备已受信任 OR 许可有效 */
    fun isAuthorized(ctx: Context, isAdminLoggedIn: Boolean): Boolean {
        // Evaluation short-circuits left to right, so the signature and fingerprint work in
        // hasValidLicense runs only when neither earlier check passes.
        return isAdminLoggedIn || isDeviceTrusted(ctx) || hasValidLicense(ctx)
    }
}
