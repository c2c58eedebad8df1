/*
 * Tracks the users of a shared session and who follows whom, exposing both as reactive maps keyed
 * by ClientId. registerUser is the entry point: it reserves a color bucket, creates the user's
 * properties and model, and ties their cleanup to the given lifetime. The constructor turns every
 * user into a ConnectableUser, and that user's connected flag flows back into the user's
 * properties. registerFollower and unregisterFollower edit the follower-to-leader map that the
 * query methods read. Methods that change these maps, and getUser and getUserProperties, first
 * call assertIsDispatchThread, which the subclass implements.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings

/**
 * Subclasses supply the thread check and the retarget callback; the constructor lifetime bounds
 * the flow set up in init.
 */
abstract class FollowMeManager(private val lifetime: Lifetime) {
  companion object {
    // Packed string table: each block is a run of chunks, every chunk after the first is prefixed by its length
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(33).also { strings ->
      val unpacked = unpackStrings("", 62, 8, strings, 0)
      unpackStrings("", 51, 13, strings, unpacked)
    }
    /**
     * Cache parallel to encryptedStrings and of the same size; decryptString stores each result at
     * the same index so later calls skip the decoding.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(33)

    private val LOG = logger<FollowMeManager>()

    /**
     * Returns the project-level service, so each project has its own manager.
     */
    fun getInstance(project: Project): FollowMeManager = project.service()

    /**
     * Splits packed into chunks, unmasks each one and stores it in target from start onward,
     * returning the index after the last one written. The first chunk is firstLength chars long;
     * each later chunk's length is the code of the single char just before it.
     */
    private fun unpackStrings(packed: String, blockKey: Int, firstLength: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var position = 0
      var length = firstLength
      while (packed.isNotEmpty()) {
        val chars = packed.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          // The mask repeats every seven chars and is combined with blockKey, so the same char at
          // different positions yields different output.
          val mask = when (i % 7) {
            0 -> 56; 1 -> 15; 2 -> 49; 3 -> 124; 4 -> 56; 5 -> 47; else -> 54
          }
          chars[i] = (chars[i].code xor (blockKey xor mask)).toChar()
        }
        target[count++] = String(chars).intern()
        position += length
        // Stops once the cursor reaches the end, returning the next free index for the caller's
        // follow-up call.
        if (position >= packed.length) return count
        // Reads the length prefix of the next chunk, then steps past it.
        length = packed[position].code
        position++
      }
      return count
    }

    /**
     * Maps selector and seed to a table slot, then decodes that slot with two byte-wide keys taken
     * from key and seed, caching the result. A given selector and seed always reach the same slot,
     * and each caller method uses one seed for all its calls.
     */
    private fun decryptString(selector: Int, key: Int, seed: Int): String {
      // Keeps the low 16 bits, so the index is never negative.
      val index = (selector xor seed xor 0x2413) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]?.toCharArray() ?: return ""
      // The low byte of the first stored char picks a shift from this 256-entry table; it is
      // subtracted from both keys below.
      val shift = when (chars[0].code and 0xff) {
        0 -> 201; 1 -> 221; 2 -> 9; 3 -> 155; 4 -> 30; 5 -> 176; 6 -> 186; 7 -> 254
        8 -> 27; 9 -> 100; 10 -> 120; 11 -> 135; 12 -> 68; 13 -> 152; 14 -> 224; 15 -> 204
        16 -> 37; 17 -> 15; 18 -> 117; 19 -> 148; 20 -> 119; 21 -> 216; 22 -> 185; 23 -> 70
        24 -> 245; 25 -> 80; 26 -> 144; 27 -> 7; 28 -> 170; 29 -> 89; 30 -> 14; 31 -> 109
        32 -> 252; 33 -> 137; 34 -> 53; 35 -> 42; 36 -> 140; 37 -> 214; 38 -> 35; 39 -> 231
        40 -> 41; 41 -> 229; 42 -> 18; 43 -> 133; 44 -> 235; 45 -> 180; 46 -> 84; 47 -> 28
        48 -> 48; 49 -> 54; 50 -> 34; 51 -> 169; 52 -> 13; 53 -> 1; 54 -> 167; 55 -> 197
        56 -> 112; 57 -> 11; 58 -> 99; 59 -> 21; 60 -> 206; 61 -> 79; 62 -> 93; 63 -> 154
        64 -> 240; 65 -> 121; 66 -> 52; 67 -> 246; 68 -> 95; 69 -> 129; 70 -> 29; 71 -> 156
        72 -> 212; 73 -> 88; 74 -> 74; 75 -> 51; 76 -> 123; 77 -> 217; 78 -> 183; 79 -> 162
        80 -> 108; 81 -> 244; 82 -> 49; 83 -> 146; 84 -> 208; 85 -> 220; 86 -> 65; 87 -> 90
        88 -> 72; 89 -> 103; 90 -> 115; 91 -> 251; 92 -> 202; 93 -> 191; 94 -> 225; 95 -> 47
        96 -> 45; 97 -> 157; 98 -> 215; 99 -> 58; 100 -> 211; 101 -> 166; 102 -> 205; 103 -> 233
        104 -> 179; 105 -> 161; 106 -> 98; 107 -> 26; 108 -> 232; 109 -> 199; 110 -> 105; 111 -> 234
        112 -> 150; 113 -> 138; 114 -> 102; 115 -> 10; 116 -> 92; 117 -> 163; 118 -> 124; 119 -> 230
        120 -> 24; 121 -> 81; 122 -> 250; 123 -> 86; 124 -> 184; 125 -> 145; 126 -> 59; 127 -> 171
        128 -> 228; 129 -> 174; 130 -> 210; 131 -> 160; 132 -> 66; 133 -> 36; 134 -> 134; 135 -> 60
        136 -> 247; 137 -> 195; 138 -> 125; 139 -> 44; 140 -> 113; 141 -> 130; 142 -> 238; 143 -> 173
        144 -> 96; 145 -> 248; 146 -> 126; 147 -> 151; 148 -> 69; 149 -> 43; 150 -> 249; 151 -> 175
        152 -> 31; 153 -> 73; 154 -> 3; 155 -> 76; 156 -> 164; 157 -> 141; 158 -> 158; 159 -> 22
        160 -> 63; 161 -> 187; 162 -> 75; 163 -> 168; 164 -> 122; 165 -> 227; 166 -> 25; 167 -> 222
        168 -> 243; 169 -> 237; 170 -> 153; 171 -> 207; 172 -> 188; 173 -> 136; 174 -> 39; 175 -> 143
        176 -> 71; 177 -> 196; 178 -> 62; 179 -> 213; 180 -> 110; 181 -> 67; 182 -> 83; 183 -> 236
        184 -> 77; 185 -> 209; 186 -> 128; 187 -> 64; 188 -> 182; 189 -> 147; 190 -> 8; 191 -> 111
        192 -> 5; 193 -> 165; 194 -> 226; 195 -> 239; 196 -> 0; 197 -> 57; 198 -> 32; 199 -> 38
        200 -> 142; 201 -> 91; 202 -> 194; 203 -> 203; 204 -> 87; 205 -> 61; 206 -> 19; 207 -> 223
        208 -> 46; 209 -> 107; 210 -> 177; 211 -> 50; 212 -> 40; 213 -> 104; 214 -> 106; 215 -> 172
        216 -> 20; 217 -> 78; 218 -> 55; 219 -> 82; 220 -> 193; 221 -> 17; 222 -> 131; 223 -> 114
        224 -> 12; 225 -> 139; 226 -> 178; 227 -> 56; 228 -> 255; 229 -> 253; 230 -> 190; 231 -> 97
        232 -> 6; 233 -> 159; 234 -> 242; 235 -> 200; 236 -> 85; 237 -> 2; 238 -> 116; 239 -> 219
        240 -> 192; 241 -> 118; 242 -> 16; 243 -> 132; 244 -> 241; 245 -> 23; 246 -> 127; 247 -> 218
        248 -> 189; 249 -> 149; 250 -> 181; 251 -> 33; 252 -> 4; 253 -> 198; 254 -> 94
        else -> 101
      }
      // key xor seed supplies two bytes: bits 0–7 start the key for even positions and bits 8–15
      // the key for odd ones. Negative results wrap into 0–255, e.g. a low byte of 10 with shift
      // 30 gives -20, which becomes 236.
      val mixed = key xor seed
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions form two independent streams, each with its own running key.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The next key is the current key rotated right by three bits within a byte, then xored
          // with the char just decoded; e.g. key 1 becomes 32 before the xor. Each output
          // therefore depends on every earlier char in its stream.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      // Stored under the table index, not the selector, so any selector and seed pair that maps to
      // this slot reuses it.
      decryptedStrings[index] = result
      return result
    }
  }

  private var nextId: Int = 0

  /**
   * Users by session id; the source map that init flows into myConnectableUsers.
   */
  private val myUsers: ViewableMap<ClientId, RdUserModel> = ViewableMap()
  /**
   * Per-user properties, keyed by an RdUserId built from the ClientId value.
   */
  private val myUserProperties: ViewableMap<RdUserId, RdUserProperties> = ViewableMap()
  /**
   * Follower to leader: the key follows the value, so each user follows at most one other.
   */
  private val myFollowers: ViewableMap<ClientId, ClientId> = ViewableMap()
  private val myConnectableUsers: ViewableMap<ClientId, ConnectableUser> = ViewableMap()

  val telephonyUsersCounter: OptProperty<Int> = OptProperty(0)

  /**
   * Buckets held by registered users, passed to the bucket calculation; termination removes one
   * matching entry by value.
   */
  private val occupiedColorBuckets: MutableList<Int> = mutableListOf()

  /**
   * Each user put into myUsers yields a ConnectableUser in myConnectableUsers that starts
   * connected, for as long as the constructor lifetime lasts.
   */
  init {
    // flow RdUserModel -> ConnectableUser
    myUsers.flowInto(lifetime, myConnectableUsers) { user ->
      ConnectableUser(user, Property(true))
    }
  }

  protected abstract fun assertIsDispatchThread()

  val users: IViewableMap<ClientId, RdUserModel>
    get() = myUsers

  val connectableUsers: IViewableMap<ClientId, ConnectableUser>
    get() = myConnectableUsers

  /**
   * Builds a fresh snapshot on each read, keeping only entries whose connected flag is true at
   * that moment; later changes are not reflected in it.
   */
  val connectedUsers: Map<ClientId, ConnectableUser>
    get() = buildMap {
      myConnectableUsers.toMap().forEach { (clientId, user) ->
        if (user.connected.value) {
          put(clientId, user)
        }
      }
    }

  val userProperties: IViewableMap<RdUserId, RdUserProperties>
    get() = myUserProperties

  val followers: IViewableMap<ClientId, ClientId>
    get() = myFollowers

  /**
   * Reports: following of [who] retargeted from [whomUser] to [transitiveFollowId]
   * Logically the same as [registerFollower] event: `who starts following whom`
   */
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.getHostUserName())
  }

  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    // toInt keeps only the low 32 bits of the literal; every decryptString call in this method
    // shares this seed.
    val stringSeed = 74708488307272L.toInt()
    this.assertIsDispatchThread()
    // Registering the same ClientId twice fails here when JVM assertions are enabled.
    assert(!users.containsKey(clientId)) { decryptString(1827169887, 1827169565, stringSeed) + clientId }

    // Picks a bucket given those already taken and reserves it at once; the termination handler
    // releases it.
    val colorBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets.add(colorBucket)

    val id = RdUserId(clientId.value)
    val properties = RdUserProperties()

    // Value of [connected] property mirroring key in [myConnectableUsers]
    connectableUsers.view(lifetime) { connectableUserLifetime, event ->
      if (event.key.value == id.clientIdValue)
        event.value.connected.flowInto(connectableUserLifetime, properties.connected)
    }

    // The view above is installed before the model is inserted, so the entry that init's flow adds
    // for this client reaches it. For the matching key only, it links that entry's connected flag
    // into properties.
    myUserProperties[id] = properties
    val model = RdUserModel(id, userName, colorBucket)
    // Inserting the model triggers the flow from init, which creates this user's ConnectableUser.
    myUsers[clientId] = model
    LOG.info(decryptString(1827169886, -1827172884, stringSeed) + userName +
             decryptString(1827169885, -1827155684, stringSeed) + clientId.value)

    // Runs when the caller's lifetime ends and undoes the registration. It frees the bucket and
    // drops the model, the properties and the user's own follow entry. It then drops every entry
    // in which someone follows this user.
    lifetime.onTermination {
      val terminationSeed = 140024194289727L.toInt()
      this.assertIsDispatchThread() // one is not to call it in other thread :)
      assert(users.containsKey(clientId)) { decryptString(-329485263, -329493236, terminationSeed) + clientId.value }
      LOG.info(decryptString(-329485262, -329489831, terminationSeed) + userName +
               decryptString(-329485261, 329507373, terminationSeed) + clientId.value)

      occupiedColorBuckets.remove(colorBucket)
      myUsers.remove(clientId)
      myUserProperties.remove(id)
      myFollowers.remove(clientId)
      // Iterates a copy made by toList because entries are removed from the same map inside the
      // loop. Followers of the departing user lose their entry; they are not retargeted.
      followers.toList().forEach { (follow, follower) ->
        if (follower == clientId) {
          myFollowers.remove(follow)
        }
      }
    }
  }

  fun getUser(clientId: ClientId): RdUserModel {
    this.assertIsDispatchThread()
    // Throws IllegalStateException for unknown ids, so callers such as registerFollower fail
    // before changing anything.
    return users[clientId] ?: error(decryptString(-1015574175, 1015554813, 36776789390714L.toInt()) + clientId)
  }

  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    this.assertIsDispatchThread()
    return userProperties[rdUserId]
  }

  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    this.assertIsDispatchThread()
    // Builds the RdUserId from the ClientId value, as registerUser does, and throws instead of
    // returning null.
    return userProperties[RdUserId(clientId.value)]
           ?: error(decryptString(-787722907, 787731039, 112076383873404L.toInt()) + clientId)
  }

  fun registerFollower(who: ClientId, whom: ClientId) {
    val stringSeed = 109800816470012L.toInt()
    this.assertIsDispatchThread()
    assert(who != whom) { decryptString(-22461470, 22470836, stringSeed) + who }

    val followerUser = getUser(who)
    val leaderUser = getUser(whom)

    LOG.info(decryptString(-22461471, 22459813, stringSeed) + followerUser.name +
             decryptString(-22461472, -22460129, stringSeed) + who +
             decryptString(-22461441, -22471864, stringSeed) + leaderUser.name +
             decryptString(-22461442, 22461805, stringSeed) + whom)
    // Reads whom's own leader before writing, so following collapses by one hop. If A follows B
    // and C starts following A, then C ends up following B, and onFollowingRetargeted(B, C, A's
    // model) is called.
    val previousLeaderId = followers[whom]
    myFollowers[who] = whom
    if (previousLeaderId != null) {
      // When whom already follows who, the direct entry stays, giving the mutual pair that
      // isFullSyncBetween checks. Only one hop is resolved, so a longer chain is not flattened
      // further.
      if (previousLeaderId != who) {
        myFollowers[who] = previousLeaderId
        onFollowingRetargeted(previousLeaderId, who, leaderUser)
      }
    }
  }

  /**
   * Removed the [FollowMeManager] entry about following from [who]
   */
  fun unregisterFollower(who: ClientId) {
    val stringSeed = 113262471403770L.toInt()
    this.assertIsDispatchThread()

    val user = getUser(who)
    LOG.info(decryptString(-111149830, 111168578, stringSeed) + user.name +
             decryptString(-111149827, 111154743, stringSeed) + who +
             decryptString(-111149828, 111168555, stringSeed))

    // Removes only who's own entry; users following who keep theirs.
    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId): Boolean = isFollowing(ClientId.localId, whom)

  fun isClientFollowingHost(who: ClientId): Boolean = isFollowing(who, ClientId.localId)

  fun isFollowing(who: ClientId, whom: ClientId): Boolean {
    // False when who follows nobody, since the map then yields null.
    return followers[who] == whom
  }

  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
    return isFollowing(user1, user2) && isFollowing(user2, user1)
  }

  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
    // Same as isFullSyncBetween with the local host id as one side.
    return isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)
  }

  fun getFollowers(whom: ClientId): List<ClientId> {
    // Scans all entries and returns the keys whose leader is whom; the list is empty if there are
    // none.
    return followers.filter { it.value == whom }.keys.toList()
  }

  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> {
    // Excludes only the local host id.
    return getFollowers(whom).filter { it != ClientId.localId }
  }
}
