/*
 * Test harness that runs AndroidLauncher under Robolectric and plays the part of both the render
 * thread and the user. start() must be called first: it prepares the permission, accelerometer and
 * media shadows, builds the activity and creates the surface. After that every input (touch, key,
 * typed text, tilt) goes through the real Android view or sensor manager. frame() advances the
 * game by one 30 Hz step and drains the main looper. Reads and writes of the current screen's
 * private fields go by reflection on exact field names.
 */
package com.zalnomex.amazeball

import android.media.SoundPool
import android.os.Looper
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.audio.Sound
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Stage
import java.lang.reflect.Proxy
import javax.microedition.khronos.opengles.GL10
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.util.DataSource
import android.hardware.Sensor
import android.hardware.SensorManager
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.List as UiList

/**
 * Starts AndroidLauncher under Robolectric and plays the GLSurfaceView thread's part (surface,
 * frames at 30 per second) and the player's (touches and keys sent to the game's view).
 */
class Player(val width: Int = 1280, val height: Int = 720) {
    lateinit var activity: AndroidLauncher
    val graphics get() = activity.graphics as AndroidGraphics
    /**
     * A proxy GL10 that answers glGetString with an OpenGL ES 2.0 version string and every other
     * call with null; it is only handed to the surface and frame callbacks.
     */
    private val gl10 = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, m, _ ->
        if (m.name == "glGetString") "OpenGL ES 2.0" else null
    } as GL10

    private val sensorManager get() = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)!!

    fun start(): Player {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions("android.permission.INTERNET")
        // Adds an accelerometer only when none exists, so repeated starts don't register a second
        // one and tilt() can find the default sensor.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // Gives every media data source an info record, so the shadowed MediaPlayer can prepare
        // the game's music.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
        activity = Robolectric.buildActivity(AndroidLauncher::class.java).setup().get()
        // The surface is created and then sized, in the order the render thread calls them.
        graphics.onSurfaceCreated(gl10, null)
        graphics.onSurfaceChanged(gl10, width, height)
        return this
    }

    /**
     * libGDX's private frame timestamp, reached by reflection.
     */
    private val lastFrameTime = AndroidGraphics::class.java.getDeclaredField("lastFrameTime").apply { isAccessible = true }

    fun frame() {
        // Backdating the last frame by 1/30 s makes each frame's delta about 33 ms however fast
        // the test runs, so the game advances at its normal speed.
        lastFrameTime.setLong(graphics, System.nanoTime() - 1_000_000_000L / 30)
        graphics.onDrawFrame(gl10)
        // Then runs the tasks queued on the main looper before the next frame.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Frames are counted, not timed: (s * 30).toInt() + 1 frames, so 0.5 s runs 16 frames and 0
     * runs one.
     */
    fun seconds(s: Float) = repeat((s * 30).toInt() + 1) { frame() }

    /** Frames in real time until the condition holds (the game's AssetManager loads on its own thread). */
    fun until(limitSeconds: Float = 20f, condition: () -> Boolean) {
        // The limit is wall-clock time, and check throws "timed out" once it passes. The 10 ms
        // sleep gives the loading thread time between frames.
        val end = System.currentTimeMillis() + (limitSeconds * 1000).toLong()
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            frame()
        }
    }

    private fun motion(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Each event carries down time, event time, action and position with no meta state, and
        // goes to the game's view as the platform would send it.
        graphics.view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    fun touchDown(x: Float, y: Float) = motion(MotionEvent.ACTION_DOWN, x, y)
    fun touchUp(x: Float, y: Float) = motion(MotionEvent.ACTION_UP, x, y)

    /** A tap at screen coordinates (y down), held for two frames. */
    fun tap(x: Float, y: Float) {
        touchDown(x, y); frame(); frame()
        touchUp(x, y); frame()
    }

    /** A tap on one of the game's own buttons: the first touch only arms them, the one a second later counts. */
    fun tapButton(x: Float, y: Float) {
        tap(x, y)
        seconds(1.1f)
        tap(x, y)
    }

    /** A tap on a scene2d actor, at its centre. */
    fun tap(actor: Actor) {
        // Stage y grows upward, so the centre is flipped into screen coordinates: with height 720,
        // a centre at stage y 620 becomes screen y 100.
        val p = actor.localToStageCoordinates(com.badlogic.gdx.math.Vector2(actor.width / 2, actor.height / 2))
        tap(p.x, height - p.y)
    }

    fun keyDown(code: Int) = graphics.view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    fun keyUp(code: Int) = graphics.view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    /** Types text as the device's keyboard sends it (one key event carrying the characters). */
    fun type(text: String) {
        // This constructor makes an ACTION_MULTIPLE event carrying the whole string, as a soft
        // keyboard sends it, followed by one frame so the game can take it.
        graphics.view.dispatchKeyEvent(KeyEvent(SystemClock.uptimeMillis(), text, 0, 0))
        frame()
    }

    fun press(code: Int) { keyDown(code); frame(); keyUp(code); frame() }

    /**
     * x and y carry the tilt, and z holds 9.8, about one g, as a device lying flat reads; the
     * timestamp is 0.
     */
    fun tilt(x: Float, y: Float) = shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!).setValues(floatArrayOf(x, y, 9.8f)).setTimestamp(0).build())

    /**
     * Only valid while a Stage holds input; the cast fails when another processor holds it, or
     * none does.
     */
    val stage get() = Gdx.input.inputProcessor as Stage

    /**
     * Walks depth first, listing each group before its children.
     */
    fun allActors(root: Group = stage.root): List<Actor> =
        root.children.flatMap { listOf(it) + (if (it is Group) allActors(it) else listOf()) }

    inline fun <reified T : Actor> actors(): List<T> = allActors().filterIsInstance<T>()

    fun logs(): List<String> = ShadowLog.getLogsForTag(C.APPNAME).map { it.msg }

    /** The game's current screen. */
    fun screen(): Any = field(activity.applicationListener, "activeScreen")!!

    /** A private field of the game's current screen. */
    fun <T> get(name: String): T = field(screen(), name)

    /**
     * Writes a private field of the current screen by name.
     */
    fun set(name: String, value: Any) = declared(screen(), name).set(screen(), value)

    fun position(name: String): Vector3 = get<GameObject>(name).at()

    /** From the menu: picks the project in the list, taps the level's button, waits for the level. */
    fun openLevel(project: String, level: Int): Player {
        pickLevel(project, level)
        until { screen() is GameScreen && get<GameObject?>("playerObj") != null }
        return this
    }

    /** Taps the project's entry in the menu's list. */
    fun selectProject(project: String) {
        // Waits until the menu has built its single list and filled it.
        until { actors<UiList<String>>().singleOrNull()?.items?.size ?: 0 > 0 }
        val list = actors<UiList<String>>().single()
        val index = list.items.indexOf(" $project")
        // Items are drawn from the top, so item i's centre sits (i + 0.5) item heights below the
        // list's top. With a list height of 200 and an item height of 40, index 1 is at local y
        // 140.
        val p = list.localToStageCoordinates(com.badlogic.gdx.math.Vector2(list.width / 2, list.height - (index + 0.5f) * list.itemHeight))
        tap(p.x, height - p.y)
    }

    fun pickLevel(project: String, level: Int) {
        selectProject(project)
        tap(levelButtons().single { it.text.toString() == "$level" })
    }

    /**
     * CheckBox extends TextButton in scene2d, so the check boxes are removed to leave the level
     * buttons.
     */
    fun levelButtons() = actors<TextButton>().filter { it !is CheckBox }

    fun ball() = position("playerObj")

    /** Wraps the game's sound effects so that each play is recorded by name (coin, key, ...). */
    fun recordSounds(): MutableList<String> {
        // For each name, the screen's private snd field is swapped for a proxy that records the
        // lower-cased name on play and then forwards every call to the original Sound. It must be
        // called after a level is open, and it only covers that GameScreen object.
        val played = mutableListOf<String>()
        for (name in listOf("Goal", "Coin", "Key", "Over", "Load")) {
            val field = GameScreen::class.java.getDeclaredField("snd$name").apply { isAccessible = true }
            val real = field.get(screen())
            field.set(screen(), Proxy.newProxyInstance(Sound::class.java.classLoader, arrayOf(Sound::class.java)) { _, m, args ->
                if (m.name == "play") played += name.lowercase()
                m.invoke(real, *(args ?: arrayOf()))
            })
        }
        return played
    }

    /** Sounds the device's SoundPool was asked to play. */
    fun soundPoolPlays(): List<*> = field(shadowOf(field<SoundPool>(Gdx.audio, "soundPool")), "playedSounds")

    fun music() = get<Music>("sndBkg")

    /**
     * The same preferences file that store() writes.
     */
    val settings get() = activity.getSharedPreferences("AmazeBall-Settings", 0)

    companion object {
        /** Stores a setting before the game starts. */
        fun store(key: String, value: String) = RuntimeEnvironment.getApplication()
            .getSharedPreferences("AmazeBall-Settings", 0).edit().putString(key, value).commit()

        // Progress is stored as a JSON string under "progress".
        fun progress(json: String) = store("progress", json)

        // getDeclaredField only sees fields declared on the object's own class, not inherited
        // ones.
        private fun declared(obj: Any, name: String) = obj.javaClass.getDeclaredField(name).apply { isAccessible = true }

        @Suppress("UNCHECKED_CAST")
        fun <T> field(obj: Any, name: String): T = declared(obj, name).get(obj) as T
    }
}

/** Where a game object stands. */
fun GameObject.at(): Vector3 = transform.getTranslation(Vector3())
