// Stand-in for Play Games Services v2 (com.google.android.gms.games): not served here; a local player is signed in and achievements do nothing.
package com.google.android.gms.games

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

object PlayGamesSdk {
    @JvmStatic
    fun initialize(context: Context) {
    }
}

/** The getters keep the activity only; they may be called before the activity's onCreate. */
object PlayGames {
    @JvmStatic
    fun getGamesSignInClient(activity: Activity): GamesSignInClient = object : GamesSignInClient {
        override fun isAuthenticated(): Task<AuthenticationResult> =
            Tasks.forResult(AuthenticationResult(StandInPlayGames.signedIn))

        override fun signIn(): Task<AuthenticationResult> = StandInPlayGames.answer {
            StandInPlayGames.signedIn = true
            AuthenticationResult(true)
        }
    }

    @JvmStatic
    fun getPlayersClient(activity: Activity): PlayersClient = object : PlayersClient {
        override val currentPlayer: Task<Player>
            get() = StandInPlayGames.answer {
                check(StandInPlayGames.signedIn) { "Not signed in" }
                object : Player {
                    override val playerId = StandInPlayGames.PLAYER_ID
                    override val displayName = StandInPlayGames.DISPLAY_NAME
                }
            }
    }

    @JvmStatic
    fun getAchievementsClient(activity: Activity): AchievementsClient = object : AchievementsClient {
        override fun reveal(id: String) {
        }
    }

    @JvmStatic
    fun getSnapshotsClient(activity: Activity): SnapshotsClient = StandInSnapshotsClient(activity)
}

interface GamesSignInClient {
    fun isAuthenticated(): Task<AuthenticationResult>
    fun signIn(): Task<AuthenticationResult>
}

class AuthenticationResult internal constructor(val isAuthenticated: Boolean)

interface PlayersClient {
    val currentPlayer: Task<Player>
}

interface Player {
    val playerId: String
    val displayName: String
}

interface AchievementsClient {
    fun reveal(id: String)
}

/**
 * Test controller of the stand-in Play Games. Only tests call it.
 */
object StandInPlayGames {
    const val PLAYER_ID = "g00000000000000000001"
    const val DISPLAY_NAME = "Local Player"

    /** Set false before the activity starts to begin signed out; signIn() sets it true again. */
    @Volatile
    var signedIn = true

    fun reset() {
        signedIn = true
    }

    /** Runs [block] on the main looper; its value completes the task, an exception fails it. */
    internal fun <T> answer(block: () -> T): Task<T> {
        val source = TaskCompletionSource<T>()
        Handler(Looper.getMainLooper()).post {
            try {
                source.setResult(block())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }
}
