/*
 * Keeps the client's device id, pending device and signed-in session in private shared
 * preferences, with the session and pending device encrypted by an AES-GCM key held in the Android
 * keystore. Each session write goes through saveExpected, which under one shared lock reloads the
 * stored session and writes only if it still equals the caller's expected copy. update wraps read,
 * transform and write in a coroutine mutex. Each committed write notifies TunnelRuntime. Launch
 * tips live here too: the first tip is shown once, then random ones.
 */
package win.niin.sam.hysteria

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SessionStore(context: Context) {
  private val preferences = context.getSharedPreferences("client", Context.MODE_PRIVATE)

  /**
   * Returns the stored id, or makes a 32-hex-character id from a random UUID with dashes removed
   * and commits it synchronously. A failed commit throws instead of returning an id that would not
   * survive a restart.
   */
  fun deviceId(): String {
    preferences.getString(KEY_DEVICE_ID, null)?.let { return it }
    val generated = UUID.randomUUID().toString().replace("-", "")
    if (!preferences.edit().putString(KEY_DEVICE_ID, generated).commit()) {
      throw IOException("无法保存设备信息")
    }
    return generated
  }

  /**
   * The return inside runCatching leaves the function on a successful decrypt. If decryption or
   * JSON parsing fails, the entry is removed and a fresh device is generated, encrypted and
   * committed.
   */
  fun pendingDevice(): PendingDevice {
    preferences.getString(KEY_PENDING_DEVICE, null)?.let { encrypted ->
      runCatching {
        val json = JSONObject(decrypt(encrypted))
        return PendingDevice(json.getString("id"), json.getString("auth"))
      }.onFailure { preferences.edit().remove(KEY_PENDING_DEVICE).commit() }
    }
    val device = newPendingDevice()
    val payload = JSONObject().put("id", device.id).put("auth", device.auth).toString()
    if (!preferences.edit().putString(KEY_PENDING_DEVICE, encrypt(payload)).commit()) {
      throw IOException("无法保存设备信息")
    }
    return device
  }

  /**
   * Passes null as the expected session, so saveExpected throws if any session is already stored.
   */
  fun save(
      session: ClientSession,
      deviceId: String? = null,
  ): ClientSession {
    return saveExpected(null, session, deviceId)
  }

  fun commitLogin(
      expected: ClientSession,
      session: ClientSession,
      deviceId: String,
  ): ClientSession {
    // Both checks run before storage is touched, so a login for another account, or one still
    // needing a login, throws IllegalArgumentException and writes nothing.
    require(expected.account.identity == session.account.identity) { "登录返回了不同账号" }
    require(!accountLoginRequired(session)) { "登录未完成" }
    return saveExpected(expected, session, deviceId)
  }

  fun commitSelectedConnection(
      expected: ClientSession,
      target: ConnectionInfo,
  ): ClientSession {
    val session = selectExplicitConnection(expected, target)
    return saveExpected(expected, session, null)
  }

  fun commitRefreshedSession(expected: ClientSession, target: ClientSession): ClientSession {
    return saveExpected(expected, target, null)
  }

  /**
   * Runs on the IO dispatcher under UPDATE_LOCK, so transforms run one at a time; the transform
   * may suspend while the mutex is held.
   */
  suspend fun update(
      transform: suspend (ClientSession) -> ClientSession
  ): ClientSession = withContext(Dispatchers.IO) {
    UPDATE_LOCK.withLock {
      val expected = load() ?: throw IOException("需要重新登录")
      val target = transform(expected)
      try {
        saveExpected(expected, target, null)
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        // Other write errors are rethrown unless sessionAccessError returns non-null for the
        // target; then selectRefreshedSession picks from the expected copy, the target and a fresh
        // load.
        if (sessionAccessError(target) == null) throw error
        selectRefreshedSession(expected, Result.success(target), load())
      }
    }
  }

  private fun saveExpected(
      expected: ClientSession?,
      session: ClientSession,
      deviceId: String?,
  ): ClientSession =
      synchronized(SAVE_LOCK) {
        // Compare-and-set: only write when the stored session still equals the expected one.
        val current = load()
        if (current != expected) throw IOException("会话已变化，请重试")
        // Since && binds before ||, this skips the write when no device id is given and either the
        // session is unchanged or keepStoredSession keeps the stored one; the stored copy is
        // returned and no notification fires.
        if (
            current == session && deviceId == null ||
                deviceId == null &&
                    current != null &&
                    keepStoredSession(current, session)
        ) {
          return@synchronized current
        }
        val editor = preferences.edit().putString(KEY_SESSION, encrypt(session.toJson()))
        // Only commitLogin passes a device id; writing it also drops the pending device in the
        // same commit as the session.
        if (deviceId != null) {
          editor.putString(KEY_DEVICE_ID, deviceId).remove(KEY_PENDING_DEVICE)
        }
        if (!editor.commit()) throw IOException("无法保存会话")
        TunnelRuntime.notifySessionChanged()
        return@synchronized session
      }

  /**
   * The cipher generates a fresh IV on each call, and the stored JSON holds that IV and the
   * ciphertext with its GCM tag, Base64 without line breaks.
   */
  private fun encrypt(value: String): String {
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.ENCRYPT_MODE, secretKey())
    val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
    return JSONObject()
        .put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
        .put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
        .toString()
  }

  private fun decrypt(value: String): String {
    val json = JSONObject(value)
    val cipher = Cipher.getInstance(TRANSFORMATION)
    // create = false makes a missing key fail through check, instead of generating a new key that
    // could never decrypt old data; the tag length is 128 bits.
    cipher.init(
        Cipher.DECRYPT_MODE,
        secretKey(create = false),
        GCMParameterSpec(128, Base64.decode(json.getString("iv"), Base64.NO_WRAP)),
    )
    val plain = cipher.doFinal(Base64.decode(json.getString("data"), Base64.NO_WRAP))
    return String(plain, Charsets.UTF_8)
  }

  /**
   * Any decrypt or parse failure becomes an IOException with the cause attached, and the stored
   * value is kept, unlike on the pending-device path.
   */
  fun load(): ClientSession? =
      synchronized(SAVE_LOCK) {
        preferences.getString(KEY_SESSION, null)?.let { encrypted ->
          return try {
            ClientSession.fromJson(decrypt(encrypted))
          } catch (error: Exception) {
            throw IOException("暂时无法读取已保存的账号，请解锁设备后重试", error)
          }
        }
        return null
      }

  /**
   * Removes only the session; the device id, pending device and tip flag stay.
   */
  fun clear() {
    preferences.edit().remove(KEY_SESSION).commit()
  }

  /**
   * The first call sets the flag with asynchronous apply and returns FIRST_TIP; later calls pick
   * uniformly from TIPS, which also contains FIRST_TIP.
   */
  fun tipForLaunch(): String {
    if (!preferences.getBoolean(KEY_TIP_SEEN, false)) {
      preferences.edit().putBoolean(KEY_TIP_SEEN, true).apply()
      return FIRST_TIP
    }
    return TIPS.random()
  }

  private fun secretKey(create: Boolean = true): SecretKey {
    // Held under SAVE_LOCK so two first-time callers do not both generate a key for the same
    // alias.
    synchronized(SAVE_LOCK) {
      val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
      check(create) { "missing keystore key" }
      val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
      generator.init(
          KeyGenParameterSpec.Builder(
                  KEY_ALIAS,
                  KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
              )
              .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
              .build()
      )
      return generator.generateKey()
    }
  }

  companion object {
    const val FIRST_TIP = "CN2 GIA 线路价格不菲，好用记得去 GitHub/example-author 支持下作者！"
    private const val KEY_TIP_SEEN = "pro_tip_seen"
    private const val KEY_SESSION = "session"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_PENDING_DEVICE = "pending_device"
    private const val KEY_ALIAS = "sam_hysteria_session"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    /**
     * Both locks are companion-level, so every SessionStore instance in the process shares them.
     */
    private val SAVE_LOCK = Any()
    private val UPDATE_LOCK = Mutex()
    private val TIPS =
        listOf(
            FIRST_TIP,
            "规则模式适合日常使用，兼顾速度与本地访问。",
            "网络切换后连接异常时，先断开再重新连接。",
            "延迟突然升高时，先检查当前 Wi-Fi 或移动网络。",
            "长时间不用时断开 VPN，可减少电量消耗。",
            "应用分流只让需要的应用经过隧道。",
            "保持系统时间自动同步，有助于 TLS 正常验证。",
        )
  }
}
