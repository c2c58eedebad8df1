/*
 * Reads JVM system properties when a project opens and uses them to start remote-development
 * listening and, optionally, to write a session join link to a file. execute proceeds past its
 * guard only once per process: it installs the rd logger factory and coroutine host, then reads a
 * port, an interface and a file path from properties. With a port, it listens through the
 * project's ConnectionManager, or in unattended mode through ServerLauncher on a fixed port. With
 * a file path, it removes any existing file, waits for a usable lobby configuration, and writes a
 * join link from ConnectionManager into that file. Property names and log texts come from
 * decryptString, which decodes entries that the companion's init block unpacks and then caches
 * them.
 */
package com.intellij.cwm.plugin.internal

import com.intellij.cwm.plugin.licensing.ConnectionManager
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.RdCoroutineHost
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import com.intellij.util.application
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import com.jetbrains.rdserver.connection.FixedPort
import com.jetbrains.rdserver.connection.ServerLauncher
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.net.InetAddress
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.absolute
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.first

@Suppress("UnstableApiUsage")
internal class RdServerOnProjectOpen : ProjectActivity {
  override suspend fun execute(project: Project) {
    // toInt keeps only the low 32 bits of the Long; this seed goes into every decryptString call
    // in execute.
    val seed = 52688231357729L.toInt()
    try {
      // The flag lives in the companion, so it is shared across projects: getAndSet returns the
      // previous value, and only the first project opened in the process gets past this line.
      if (initiatedListening.getAndSet(true)) return
      // The IDE logger factory is pushed before RdCoroutineHost.init, so rd components created
      // from here on log through the IDE logger.
      Statics.of<ILoggerFactory>().push(IdeaRdLoggerFactor)
      RdCoroutineHost.init()

      InplaceRefactoring.setShowBalloonInHeadlessMode(true)

      // toIntOrNull yields null for a missing or non-numeric value, and null skips the whole
      // listening branch.
      val portProvided = System.getProperty(decryptString(-1867539289, 1867525713, seed))?.toIntOrNull()
      val listenOnInterface = System.getProperty(decryptString(-1867539290, 1867517609, seed))
      val createSessionJoinLinkFileOnProjectOpen =
        System.getProperty(decryptString(-1867539291, -1867520426, seed))?.let {
          // absolute() resolves a relative path against the process working directory.
          Path.of(it).absolute()
        }

      // Giving both a port and a file path throws; the catch below logs the error, so neither
      // branch runs.
      if (portProvided != null && createSessionJoinLinkFileOnProjectOpen != null)
        error(decryptString(-1867539292, 1867515078, seed))

      if (portProvided != null) {
        logger.info(decryptString(-1867539293, -1867532047, seed) + portProvided + decryptString(-1867539294, -1867515245, seed) + listenOnInterface)
        if (!UnattendedHostManager.getInstance().isUnattendedMode) {
          // A null interface falls back to the decoded default host string.
          ConnectionManager.getInstance(project).startListening(
            listenOnInterface ?: decryptString(-1867539281, 1867537735, seed),
            portProvided
          )
        }
        else {
          logger.info(decryptString(-1867539295, -1867524859, seed) + portProvided + decryptString(-1867539296, 1867527737, seed) + listenOnInterface)
          // getByName can throw for an unresolvable name, which ends execute in the catch; with no
          // interface set, a null address goes to the launcher.
          val address = listenOnInterface?.let { InetAddress.getByName(it) }
          fun startServer(serverAddress: InetAddress?, unattendedHostManager: UnattendedHostManager) {
            // The server is bound to project.lifetime, so closing the project ends it; FixedPort
            // makes the launcher use exactly the port that was given.
            ServerLauncher.getInstance().launch(project.lifetime, unattendedHostManager.connectionManager, serverAddress, FixedPort(portProvided), true, true)
          }

          val hostManager = application.service<UnattendedHostManager>()
          startServer(address, hostManager)
        }
      }
      if (createSessionJoinLinkFileOnProjectOpen != null) {
        logger.info(decryptString(-1867539282, -1867520738, seed) + createSessionJoinLinkFileOnProjectOpen)
        if (Files.exists(createSessionJoinLinkFileOnProjectOpen)) {
          logger.info(createSessionJoinLinkFileOnProjectOpen.toString() + decryptString(-1867539283, 1867525808, seed))
          // createTempFile creates the file in the same parent directory, so the move below needs
          // REPLACE_EXISTING to overwrite it.
          val tempFile = Files.createTempFile(createSessionJoinLinkFileOnProjectOpen.parent, "", decryptString(-1867539284, 1867528735, seed))
          val absoluteTempFile = tempFile.absolute()
          Files.move(createSessionJoinLinkFileOnProjectOpen, absoluteTempFile, StandardCopyOption.REPLACE_EXISTING)
          logger.info(decryptString(-1867539287, 1867533415, seed) + createSessionJoinLinkFileOnProjectOpen + decryptString(-1867539288, 1867522051, seed) + absoluteTempFile)
          // After the move, the original path no longer exists, and the moved content is deleted
          // here.
          Files.delete(absoluteTempFile)
          logger.info(decryptString(-1867539273, -1867521804, seed) + absoluteTempFile)
        }

        val currentConfig = service<CodeWithMeSystemSettings>().currentConfig
        // first suspends until the flow emits a matching value. With isEnabled true, it waits for
        // the first non-Loading configuration; with isEnabled false, it waits for a Loading one,
        // which then reaches the error branch below.
        val config = currentConfig.first { isEnabled == (it !is LobbyServerConfiguration.Loading) }
        when (config) {
          LobbyServerConfiguration.Disabled -> error(decryptString(-1867539277, 1867536959, seed))
          is LobbyServerConfiguration.Enterprise -> error(decryptString(-1867539278, 1867515122, seed))

          is LobbyServerConfiguration.Public -> {
            if (config.url.isEditable && config.url.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) {
              logger.error(decryptString(-1867539279, 1867516986, seed))
              service<CodeWithMeSystemSettings>().setLobbyUrlToPropertiesComponent(URL(decryptString(-1867539267, 1867539992, seed)))
            }

            val serverUrl = config.url.serverURL
            logger.info(decryptString(-1867539269, -1867529654, seed) + serverUrl)

            // This blocks for up to one minute; a timeout or a failed future throws, and the catch
            // logs it.
            val url = ConnectionManager.getInstance(project).createJoinLink().toCompletableFuture().get(1, TimeUnit.MINUTES)
            logger.info(decryptString(-1867539270, -1867540505, seed) + url + decryptString(-1867539271, 1867523997, seed) + createSessionJoinLinkFileOnProjectOpen)
            // writeText creates or overwrites the file with the link's text.
            createSessionJoinLinkFileOnProjectOpen.writeText(url.toString())
            logger.info(decryptString(-1867539321, -1867520240, seed) + url + decryptString(-1867539322, -1867529131, seed) + createSessionJoinLinkFileOnProjectOpen)
          }

          LobbyServerConfiguration.Loading -> error(decryptString(-1867539268, 1867541240, seed))
        }
      }
    }
    catch (e: Throwable) {
      // Catching Throwable keeps any failure in startup, property parsing, file handling or link
      // creation from leaving execute; it is logged with its message instead.
      Logger.getInstance(javaClass).error(decryptString(-1867539323, 1867533111, seed) + e.message, e)
    }
  }

  companion object {
    /**
     * Read only by the predicate in execute, which decides whether the lobby configuration it
     * waits for is the Loading one or not.
     */
    var isEnabled: Boolean = true

    // Key offsets for decryptString, selected by the first character of an encoded entry.
    private val keyOffsets = intArrayOf(
      62, 56, 45, 70, 237, 113, 98, 223, 162, 72,
      105, 252, 127, 241, 173, 210, 244, 164, 32, 242,
      28, 172, 213, 82, 240, 103, 212, 200, 183, 130,
      36, 12, 248, 137, 215, 239, 245, 207, 119, 144,
      152, 8, 196, 233, 10, 120, 96, 7, 93, 225,
      124, 195, 116, 214, 95, 16, 81, 31, 108, 91,
      30, 168, 205, 11, 27, 199, 208, 161, 189, 121,
      149, 222, 14, 218, 69, 102, 13, 0, 204, 15,
      55, 228, 115, 106, 128, 191, 153, 146, 154, 38,
      206, 3, 88, 118, 24, 61, 99, 255, 76, 78,
      179, 125, 174, 188, 80, 175, 201, 42, 181, 229,
      211, 100, 129, 5, 170, 232, 85, 217, 92, 203,
      47, 41, 132, 19, 79, 145, 135, 143, 246, 139,
      9, 224, 133, 151, 148, 216, 177, 6, 165, 29,
      90, 74, 52, 166, 22, 114, 236, 117, 109, 34,
      243, 230, 253, 64, 126, 158, 209, 155, 235, 63,
      53, 44, 176, 110, 60, 167, 247, 142, 49, 101,
      33, 180, 84, 4, 39, 68, 54, 94, 26, 141,
      18, 182, 190, 97, 122, 35, 136, 251, 87, 48,
      37, 134, 17, 2, 227, 186, 73, 83, 178, 150,
      157, 184, 254, 147, 238, 198, 104, 71, 20, 131,
      197, 185, 250, 50, 111, 249, 202, 163, 138, 219,
      160, 192, 140, 231, 59, 112, 46, 21, 23, 51,
      234, 75, 169, 89, 25, 194, 65, 226, 43, 86,
      40, 66, 58, 1, 77, 67, 156, 171, 123, 221,
      220, 187, 193, 107, 159, 57
    )

    /**
     * Holds 40 entries, so any index that decryptString computes must fall in 0..39.
     */
    private val encodedStrings = arrayOfNulls<String>(40)
    /**
     * Each entry stays null until decryptString first decodes the matching encodedStrings entry.
     */
    private val decodedStrings = arrayOfNulls<String>(40)

    init {
      // Unpacks the two length-prefixed blocks into encodedStrings, one chunk per entry.
      val blocks = arrayOf("", "")
      // Only the first chunk of each block has its length here; each later chunk length is read
      // from the character just before that chunk.
      val firstChunkLengths = intArrayOf(43, 28)
      val blockKeys = intArrayOf(99, 83)
      var count = 0
      for (block in blocks.indices) {
        val data = blocks[block]
        val blockKey = blockKeys[block]
        var chunkLength = firstChunkLengths[block]
        var position = 0
        while (data.isNotEmpty()) {
          val chars = data.substring(position, position + chunkLength).toCharArray()
          var index = 0
          do {
            // The mask repeats every 7 characters and is combined with the block key, e.g. index 0
            // of block 0 uses 99 xor 24 = 123.
            val mask = when (index % 7) {
              0 -> 24
              1 -> 63
              2 -> 22
              3 -> 85
              4 -> 37
              5 -> 52
              else -> 38
            }
            chars[index] = (chars[index].code xor (blockKey xor mask)).toChar()
            index++
          } while (index < chars.size)
          // count keeps running across both blocks, so the second block's entries follow the first
          // block's in the array.
          encodedStrings[count++] = String(chars).intern()
          position += chunkLength
          if (position >= data.length) break
          // The character after a chunk gives the next chunk's length; position++ then skips it.
          chunkLength = data[position].code
          position++
        }
      }
    }

    @JvmField
    val listenOnProjectOpenPortProperty: String = decryptString(1900611106, 1900620980, 46113163233153L.toInt())
    @JvmField
    val listenOnInterfaceProperty: String = decryptString(1900611105, 1900611411, 46113163233153L.toInt())
    private val createSessionJoinLinkFileOnProjectOpenProperty: String = decryptString(1900611104, 1900617187, 46113163233153L.toInt())
    private val logger = Logger.getInstance(RdServerOnProjectOpen::class.java)
    private val initiatedListening = AtomicBoolean(false)

    // Decodes an entry of encodedStrings once and caches the result.
    private fun decryptString(id: Int, key: Int, seed: Int): String {
      // Only the low 16 bits of id xor seed xor the constant are used as the index.
      val index = (id xor seed xor -0x3e7a) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]?.toCharArray() ?: return ""
        // The low byte of the entry's first encoded character selects the offset from keyOffsets.
        val offset = keyOffsets[chars[0].code and 0xff]
        val mixedKey = key xor seed
        var evenKey = (mixedKey and 0xff) - offset
        // Wrapping keeps the key in 0..255; e.g. a low byte of 10 with offset 62 gives -52, which
        // becomes 204.
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixedKey and 0xffff) ushr 8) - offset
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Within 8 bits, this rotates the key right by 3 and then mixes in the decoded
            // character, so each even position depends on the result for the previous even
            // position.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            // Odd positions keep their own rolling key, which is updated the same way from their
            // own decoded characters.
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The decoded text is interned and cached, so later calls with the same index skip the
        // decoding loop.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
