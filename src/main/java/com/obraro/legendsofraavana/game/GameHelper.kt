/*
 * Holds the game's shared profile state and the helpers around it. onGameLoadGameState fills
 * levelsJsonConfig: on first run it parses the bundled asset and stores an encrypted copy in
 * internal storage, and on later runs it decrypts that copy through updateJsonObject, falling back
 * to the asset. saveGameStateOnPause folds restart scores into level scores, serializes the
 * profile with Gson, encrypts it with the same key and commits it through AtomicFile. Load and
 * save both hold lock, so they never interleave, and a save writes nothing until a load has set
 * encryptionKey.
 */
package com.obraro.legendsofraavana.game

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import com.jme3.math.Vector3f
import com.obraro.legendsofraavana.BuyWeaponFragment
import com.obraro.legendsofraavana.JsonConfig.LevelsJsonConfig
import com.obraro.legendsofraavana.R
import com.obraro.legendsofraavana.game.EnumTypes.WeaponType
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.acos
import kotlin.math.atan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GameHelper {
    /**
     * The one in-memory profile: replaced by updateJsonObject, read and mutated by
     * saveGameStateOnPause and the purchase checks; it stays null until a load of
     * LevelConfiguration.txt succeeds.
     */
    var levelsJsonConfig: LevelsJsonConfig? = null
    val gson = Gson()
    var systemExitCounter = 0
    val sessionNotificationMessage = mutableListOf<String>()
    var enableTrees = false
    /**
     * Becomes true only when every file in a load passes without an exception, and is reset to
     * false on any failure.
     */
    private var loadGameStateSuccesfullyCalled = false

    var autoSignInAttemptCounter = 0

    var gamePlayerDisplayName: String? = null
    var gamePlayerID: String? = null

    var gameStateJsonFromSnapShot: LevelsJsonConfig? = null
    val currentInAppPurchases = mutableListOf<String>()
    var appInBackGroundMissionPlayed = false
    var multipleMissionPlayOnKillCounter = 0
    var multipleMissionPlayOnRavanApsaraCounter = 0

    /**
     * Shared monitor that serializes loading and saving, so a save never serializes a
     * half-replaced profile.
     */
    private val lock = Object()

    /**
     * Each name in filesArray is looked up both in filesDir and under ConfigurationFiles in the
     * assets, so every listed file needs a bundled asset of the same name.
     */
    fun onGameLoadGameState(context: Context, filesArray: Array<String> = arrayOf("LevelConfiguration.txt")) {
        synchronized(lock) {
            // The key is derived once and reused for all later reads and writes
            if (encryptionKey == null) {
                encryptionKey = generatePasswordBasedSecretKey("PLACEHOLDER_PASSWORD")
            }
            try {
                for (file in filesArray) {
                    val f = File(context.filesDir, file)
                    if (!f.exists()) {
                        // read content from base json file with the help of Buffer Reader
                        val bf = context.assets.open("ConfigurationFiles/$file").bufferedReader()
                        // On first run the asset text itself is parsed; because it is not the
                        // literal "null", the second reader is never read.
                        updateJsonObject(true, file, bf, bf)
                        // The asset is opened again because updateJsonObject closed the first
                        // reader after reading it.
                        val assetFile = context.assets.open("ConfigurationFiles/$file").bufferedReader()
                        val content = assetFile.use { it.readText() }
                        // Write to internal storage if we have JSON file with correct initialization
                        // and create a candidate file for the actual file
                        // Creates file if doesnt exist yet
                        f.createNewFile()
                        // AtomicFile writes to a new file and swaps it in on finishWrite;
                        // failWrite drops the new file and leaves any earlier content in place.
                        val stream = AtomicFile(f)
                        var out: FileOutputStream? = null // start a transaction
                        try {
                            out = stream.startWrite()
                            out?.bufferedWriter().use {
                                val s = encryptionKey?.let { key -> GameHelper.encryptString(content, key) }
                                if (s != null) {
                                    it?.write(s)
                                }
                            }
                            stream.finishWrite(out)
                        } catch (e: IOException) {
                            stream.failWrite(out)
                        }
                        finally {
                            out?.close()
                        }
                    } else {
                        // read content from secondary json file with the help of Buffer Reader
                        // read content from base json file with the help of Buffer Reader
                        val bf = f.inputStream().bufferedReader()
                        // The stored file is decrypted first, and this asset reader is only read
                        // when that yields null or "null".
                        context.assets.open("ConfigurationFiles/$file").bufferedReader().use { baseReader ->
                            updateJsonObject(false, file, bf, baseReader)
                        }
                    }
                }
                loadGameStateSuccesfullyCalled= true
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                loadGameStateSuccesfullyCalled = false
            }
        }
    }

    suspend fun asyncSaveGameStateInGamePlay(context: Context, fileName: String) {
        withContext(Dispatchers.IO) {
            // Same work as the blocking save, moved onto the IO dispatcher; it still waits on lock
            // if a load or another save is running.
            saveGameStateOnPause(context, fileName)
        }
    }

    fun saveGameStateOnPause(context: Context, fileName: String) {
        synchronized(lock) {
            // A restart score replaces the stored level score only when it is higher, so the saved
            // value for a level is the larger of the two, e.g. 40 and 55 store 55.
            levelsJsonConfig?.levelWiseScore?.forEach {
                levelsJsonConfig?.restartLevelScore?.get(it.key)?.let { intAtomic ->
                    if(it.value.get() < intAtomic.get()) {
                        levelsJsonConfig?.levelWiseScore?.put(it.key, intAtomic)
                    }
                }
            }
            try {
                // Only LevelConfiguration.txt is saved, and only when it already exists, so a save
                // before the first load writes nothing.
                val f = if(fileName == "LevelConfiguration.txt") File(context.filesDir, fileName) else null
                if (f!=null && f.exists()) {
                    val localHashContent: ThreadLocal<LevelsJsonConfig> = ThreadLocal()
                    localHashContent.set(levelsJsonConfig)
                    val stream = AtomicFile(f)
                    // Gson writes a null profile as "null", which the next load treats as missing
                    // and answers with the base asset.
                    val content = gson.toJson(localHashContent.get())
                    // When encryptionKey is null s is null, and the committed file is left empty.
                    val s: String? = encryptionKey?.let { key -> encryptString(content, key) }

                    var out: FileOutputStream? = null // start a transaction
                    try {
                        out = stream.startWrite()
                        out?.bufferedWriter().use {
                            if(s!=null) {
                                it?.write(s)
                            }
                        }
                        stream.finishWrite(out)
                    } catch (e: IOException) {
                        stream.failWrite(out)
                    }
                    finally {
                        out?.close()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun updateJsonObject(isBaseConfigurationFile: Boolean, fileName: String, bufferedReader: BufferedReader, optionalBaseFileBufferedReader: BufferedReader? = null) {
        // The reader is closed here, so callers must not reuse it.
        var content: String? = bufferedReader.use { it.readText() }
        if(!isBaseConfigurationFile) {
            val secretKey = encryptionKey
            // A failed decryption (bad Base64, wrong key, empty file) turns content into null
            // instead of throwing.
            content = if (secretKey != null) GameHelper.decryptString(content!!, secretKey) else null
        }
        // True when content is null or the literal "null"; only then is the base reader consumed.
        val baseContent = if(content?.equals("null")!=false && optionalBaseFileBufferedReader!=null)
            optionalBaseFileBufferedReader.use { it.readText() } else null
        // Other file names are read and decrypted, but they leave levelsJsonConfig unchanged.
        if(fileName == "LevelConfiguration.txt") {
            if(content == null || content == "null") {
                // Initialize the base profile while opening the game for the first time on a device
                baseContent?.let {
                    levelsJsonConfig = gson.fromJson(it, LevelsJsonConfig::class.java)
                }
            } else {
                // Initialize the profile from the stored profile
                levelsJsonConfig = gson.fromJson(content, LevelsJsonConfig::class.java)
            }
        }
    }

    // Returns the horizontal angle and the elevation angle (in radians) of the direction from fromMarker to toMarker
    fun fetchAngleInDegrees(fromMarker: Vector3f, toMarker: Vector3f): Array<Float> {
        // subtract and normalize return new vectors, so both markers are left unchanged.
        val direction = toMarker.subtract(fromMarker).normalize()

        // y45 is the length of the direction projected onto the XZ plane, and the elevation is
        // atan(y / that length).
        val y45 = Vector3f(direction.x, 0f, direction.z).length()
        val eAngle = atan((direction.y / y45).toDouble()).toFloat()

        var angle = direction.x / y45

        // Rounding can push x / y45 slightly past ±1, which would make acos return NaN, so it is
        // clamped first.
        if (angle > 1.0f)
            angle = 1.0f
        else if(angle < -1.0f)
            angle = -1.0f

        angle = acos(angle.toDouble()).toFloat()

        // The sign comes from z: (1,0,0) gives 0, (0,0,-1) gives π/2 and (0,0,1) gives -π/2, so
        // results lie in [-π, π).
        if (direction.z >= 0.0f)
            angle = -angle

        return arrayOf (angle, eAngle)
    }

    /**
     * Same computation as fetchAngleInDegrees for a direction that is already known; dir itself is
     * not modified.
     */
    fun fetchAngleInDegreesForDir(dir: Vector3f): Array<Float> {

        val direction = dir.normalize()
        val y45 = Vector3f(direction.x, 0f, direction.z).length()
        val eAngle = atan((direction.y / y45).toDouble()).toFloat()

        var angle = direction.x / y45

        if (angle > 1.0f)
            angle = 1.0f
        else if(angle < -1.0f)
            angle = -1.0f

        angle = acos(angle.toDouble()).toFloat()

        if (direction.z >= 0.0f)
            angle = -angle

        return arrayOf (angle, eAngle)

    }

    fun randomStringGenerator(length: Int) : String {
        // A pool of 62 letters and digits; a length of zero or less gives an empty string.
        val charPool : List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        return (1..length)
            .map { charPool.random() }
            .joinToString("")
    }

    /**
     * Reads only indices 0 to 2 as x, y and z; extra elements are ignored and fewer than three
     * throw.
     */
    fun <T : Number> arrayToVector3f(arr: Array<T>) : Vector3f {
        val dir = Vector3f()
        dir.x = arr[0].toFloat()
        dir.y = arr[1].toFloat()
        dir.z = arr[2].toFloat()
        return dir
    }

    fun vecToArray(vec: Vector3f) : Array<Float> {
        return arrayOf(vec.get(0), vec.get(1), vec.get(2))
    }

    /**
     * Exact float comparison with no tolerance, so 0.1f against a computed 0.10000001f is false.
     */
    fun Vector3f.valueEqual(vec: Vector3f) : Boolean {
        return x == vec.x && y == vec.y && z == vec.z
    }

    /**
     * Gives a fresh random 256-bit AES key on each call, so anything encrypted with it can only be
     * read back with that same key object.
     */
    fun generateProviderBasedSecretKey() : SecretKey {
        val keyGen: KeyGenerator = KeyGenerator.getInstance("AES")
        keyGen.init(256)
        return keyGen.generateKey()
    }

    /**
     * The PBKDF2 derivation is deterministic, so the same password yields the same 256-bit AES key
     * in every session, and files written earlier decrypt after a restart.
     */
    fun generatePasswordBasedSecretKey(password: String) : SecretKey? {
        val localByte = ByteArray(16)
        val keySpec = PBEKeySpec(password.toCharArray(), localByte, 1, 256)
        val secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        val secretKey= secretKeyFactory.generateSecret(keySpec)
        val secretKeyInByteArray = secretKey.encoded
        mutableListOf(0f)
        return SecretKeySpec(secretKeyInByteArray, "AES")
    }

    /**
     * Encodes the text as UTF-8, encrypts it with AES and PKCS5 padding, and returns Base64 text;
     * any exception gives null instead.
     */
    fun encryptString(filecontent: String, secretKey: SecretKey) : String? {
        return try {
            val cipher: Cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            val filecontentInByte = filecontent.toByteArray(Charset.forName("UTF8"))
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val encryptedBytes = cipher.doFinal(filecontentInByte)
            Base64.getEncoder().encodeToString(encryptedBytes)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Reverses encryptString; bad Base64, a wrong key or broken padding give null.
     */
    fun decryptString(encryptedString: String, secretKey: SecretKey) : String? {
       return try {
            val cipher: Cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            val decodedValue: ByteArray = Base64.getDecoder().decode(encryptedString)
            cipher.init(Cipher.DECRYPT_MODE, secretKey)
            val decryptedValue: ByteArray = cipher.doFinal(decodedValue)
            String(decryptedValue, Charsets.UTF_8)
        } catch (e: java.lang.Exception) {
            null
        }
    }

    /**
     * Set lazily by the first onGameLoadGameState and reused for every later encryption and
     * decryption.
     */
    var encryptionKey: SecretKey? = null

    fun checkIfBothArmourAndArrowPurchased() : Boolean {
        // Purchases are matched by product ID string among the values of orderID; a null profile
        // or map gives false.
        return levelsJsonConfig?.orderID?.values?.contains(BuyWeaponFragment.InAppProductIdType.ArmourAndArrow.productIDString)?:false
    }

    fun checkIfArmourPurchased() : Boolean {
        // Either the armour alone or the armour-and-arrow bundle counts as owning the armour.
        return levelsJsonConfig?.orderID?.values?.contains(
            BuyWeaponFragment.InAppProductIdType.BrahmaArmour.productIDString)?:false ||
                levelsJsonConfig?.orderID?.values?.contains(
                        BuyWeaponFragment.InAppProductIdType.ArmourAndArrow.productIDString)?:false
    }

    fun checkIfFireArrowPurchased() : Boolean {
        // The bundle also counts as owning the fire arrow.
        return levelsJsonConfig?.orderID?.values?.contains(
            BuyWeaponFragment.InAppProductIdType.ArmourAndArrow.productIDString)?:false ||
                levelsJsonConfig?.orderID?.values?.contains(
                    BuyWeaponFragment.InAppProductIdType.FireArrow.productIDString)?:false
    }

    fun getDrawableFromWeaponType(weaponType: WeaponType): Int {
        return when(weaponType) {
            // Bows and arrows share the simple arrow icon, and every type not named here falls
            // back to the mace icon.
            WeaponType.SIMPLEBOW, WeaponType.FANCYBOW,
            WeaponType.SIMPLEARROW, WeaponType.FANCYARROW
                       -> R.drawable.inventory_simple_arrow
            WeaponType.BowFireArrow -> R.drawable.inventory_fire_arrow
            WeaponType.FireArrow2 -> R.drawable.inventory_fire_arrow2
            WeaponType.SIMPLEMACE, WeaponType.KUBERAMACE -> R.drawable.inventory_mace
            else -> R.drawable.inventory_mace
        }
    }
}
