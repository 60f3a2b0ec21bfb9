/*
 * Runs the in-game screen of a rolling-ball maze. It loads assets, builds a level from a text map
 * into libGDX 3D models paired with Bullet rigid bodies, then each frame reads touch, keys or the
 * accelerometer, animates kinematic props, steps physics and draws the scene with a 2D overlay on
 * top. Initialize must run before Render, and Render holds off on loadMap until GameAssets reports
 * that loading is complete. Collisions reach MyContactListener, which decodes a packed userValue
 * on each body and only queues bodies in removeBodies and addBodies; logic applies those queues
 * after stepSimulation returns. Reaching the goal starts an end sequence that orbits the camera
 * away, records progress in Preferences and loads the next level.
 */
package com.zalnomex.amazeball

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.PerspectiveCamera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.VertexAttributes
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.graphics.g3d.Environment
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.ModelBatch
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder
import com.badlogic.gdx.math.Intersector
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.physics.bullet.Bullet
import com.badlogic.gdx.physics.bullet.collision.Collision
import com.badlogic.gdx.physics.bullet.collision.ContactListener
import com.badlogic.gdx.physics.bullet.collision.btBoxShape
import com.badlogic.gdx.physics.bullet.collision.btBroadphaseInterface
import com.badlogic.gdx.physics.bullet.collision.btCapsuleShape
import com.badlogic.gdx.physics.bullet.collision.btCollisionConfiguration
import com.badlogic.gdx.physics.bullet.collision.btCollisionDispatcher
import com.badlogic.gdx.physics.bullet.collision.btCollisionObject
import com.badlogic.gdx.physics.bullet.collision.btDbvtBroadphase
import com.badlogic.gdx.physics.bullet.collision.btDefaultCollisionConfiguration
import com.badlogic.gdx.physics.bullet.collision.btDispatcher
import com.badlogic.gdx.physics.bullet.collision.btSphereShape
import com.badlogic.gdx.physics.bullet.dynamics.btConstraintSolver
import com.badlogic.gdx.physics.bullet.dynamics.btDiscreteDynamicsWorld
import com.badlogic.gdx.physics.bullet.dynamics.btDynamicsWorld
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody
import com.badlogic.gdx.physics.bullet.dynamics.btSequentialImpulseConstraintSolver
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.URL
import java.net.URLEncoder
import kotlin.math.abs

class GameScreen : ScreenTemplate() {

    /**
     * Handles no event at all. Installing it as Gdx.input.inputProcessor when inspect mode ends
     * detaches the CameraInputController so drags stop moving the camera; handleInput polls
     * Gdx.input directly and does not need a processor.
     */
    class MyInputProcessor : InputProcessor {
        override fun touchUp(x: Int, y: Int, p: Int, b: Int): Boolean {return false}
        override fun touchCancelled(x: Int, y: Int, p: Int, b: Int): Boolean {return false}
        override fun touchDown(x: Int, y: Int, p: Int, b: Int): Boolean {return false}
        override fun touchDragged(x: Int, y: Int, p: Int): Boolean {return false}
        override fun keyDown(keycode: Int): Boolean {return false}
        override fun keyTyped(character: Char): Boolean {return false}
        override fun keyUp(keycode: Int): Boolean {return false}
        override fun mouseMoved(x: Int, y: Int): Boolean {return false}
        override fun scrolled(x: Float, y: Float): Boolean {return false}
    }

    /**
     * Bullet contact callback; as an inner class it writes straight into the screen's state.
     * Constructing it in Initialize is enough for libGDX's Bullet wrapper to call it, and it fires
     * only for pairs where a contact callback filter matches. Every branch expects the player as
     * the second object and the other body as the first.
     */
    inner class MyContactListener : ContactListener() {
        override fun onContactAdded(
            userValue0: Int,
            partId0: Int,
            index0: Int,
            match0: Boolean,
            userValue1: Int,
            partId1: Int,
            index1: Int,
            match1: Boolean
        ): Boolean {
            // Each userValue packs a type flag in the upper 16 bits and an index in the lower 16.
            // For the third coin created, userValue is COIN_FLAG or 2, so flg0 becomes COIN_FLAG
            // and val0 becomes 2.
            val flg0 : Int = (userValue0 and MASK_FLAG)
            val val0 : Int = (userValue0 and MASK_VAL)
            val flg1 : Int = (userValue1 and MASK_FLAG)
            val val1 : Int = (userValue1 and MASK_VAL)

            // goal
            if (flg1 == PLAYER_FLAG &&  flg0 == GOAL_FLAG) {
                // endSequence keeps the goal from firing again while the ball stays in contact
                // over several steps; Render then takes over with the fly-away camera.
                if (!endSequence) {
                    if (C.DEV) Gdx.app.log(C.APPNAME, "!!! GOAL $level !!!")
                    endSequence = true
                    if (sndEffects) sndGoal.play(1f)
                }
            }

            // coin
            if (flg1 == PLAYER_FLAG &&  flg0 == COIN_FLAG) {
                // flg1 is already known to be PLAYER_FLAG here, so this picks val0, which is the
                // coin's position in coins as packed at load time.
                val idxCoin : Int = if (COIN_FLAG == flg1) val1 else val0
                val instCoin = coins[idxCoin]
                // The active check matters because contacts can keep arriving for the rest of the
                // current step after the coin is taken; the body leaves the world only when logic
                // drains removeBodies. The score stops at 99.
                if (instCoin != null && instCoin.active) {
                    if (99 > coinScore) coinScore++
                    if (sndEffects) sndCoin.play(1f)
                    instCoin.active = false
                    removeBodies.add(instCoin.body)
                    instances.remove(instCoin)
                }

            }

            // key
            if (flg1 == PLAYER_FLAG &&  flg0 == KEY_FLAG) {
                // As with coins, val0 is the key group from 0 to 4, taken from the map letters k
                // to o.
                val idxKey : Int = if (KEY_FLAG == flg1) val1  else val0
                val instKey = keydoors[idxKey]
                // Taking any key of a group deactivates the whole group. Every key and door of
                // that colour is queued for removal and hidden. The group's parked blocks become
                // visible, are queued to enter the world and are flagged to slide to their moveTo
                // spots in logic.
                if (instKey != null && instKey.active) {
                    if (sndEffects) sndKey.play(1f)
                    instKey.active = false
                    for (k in instKey.keys) {
                        removeBodies.add(k.body)
                        instances.remove(k)
                    }
                    for (d in instKey.doors) {
                        removeBodies.add(d.body)
                        instances.remove(d)
                    }
                    for (b in instKey.blocks) {
                        b.move = true
                        instances.add(b)
                        addBodies.add(b.body)
                    }
                }
            }

            // Touching a dropper only arms it, and logic runs the shaking delay and the drop.
            // Setting dropStart again on later contacts changes nothing.
            if (flg1 == PLAYER_FLAG &&  flg0 == DROP_FLAG) {
                val idxDrop : Int = if (DROP_FLAG == flg1) val1  else val0
                val instDrop = droppers[idxDrop]
                if (instDrop != null) {
                    instDrop.dropStart = true
                }
            }

            return true
        }

    }
    /**
     * Layout of every body userValue. MASK_FLAG is 0xFFFF0000 as a signed Int and MASK_VAL keeps
     * the low 16 bits, so a packed index must stay below 65536.
     */
    private val FLAG_OFFSET = 16
    private val MASK_FLAG = (0xFFFF shl FLAG_OFFSET)
    private val MASK_VAL  = 0xFFFF

    /**
     * Each type owns one bit above FLAG_OFFSET. That lets the masked flag be compared for
     * equality, and the same value serves as contactCallbackFlag and contactCallbackFilter bits.
     * PLAYER_FLAG is 1 shl 18, which is 262144.
     */
    private val PLAYER_FLAG = 1 shl (FLAG_OFFSET + 2)
    private val GOAL_FLAG   = 1 shl (FLAG_OFFSET + 3)
    private val DROP_FLAG   = 1 shl (FLAG_OFFSET + 4)
    private val COIN_FLAG   = 1 shl (FLAG_OFFSET + 5)
    private val KEY_FLAG    = 1 shl (FLAG_OFFSET + 6)
    private val GROUND_FLAG = 1 shl (FLAG_OFFSET + 8)
    private val OBJECT_FLAG = 1 shl (FLAG_OFFSET + 9)
    private val ALL_FLAG = -1


    /**
     * Stays true until the first Render after assets finish loading; that frame clears it and
     * calls loadMap once.
     */
    private var loading = true  // flag to check if needs deferred loading
    private var playing = false


    // Basic
    private var delta = 0f
    /**
     * Seconds of capped frame time since the last Reset. It drives every rotation in logic and the
     * end-sequence orbit.
     */
    private var clock = 0f

    private var angle = 0f
    private var playerObj: GameObject? = null
    private var goalObj: GameObject? = null
    private var skyObj: GameObject? = null

    // Bullet physics
    private lateinit var collisionConfig: btCollisionConfiguration
    private lateinit var dispatcher: btDispatcher
    private lateinit var broadphase: btBroadphaseInterface
    private lateinit var constraintSolver: btConstraintSolver
    private lateinit var dynamicsWorld: btDynamicsWorld
    private var contactListener: MyContactListener? = null
    // bodies that the contact listener takes out of or puts into the world once the step is over
    private val removeBodies = mutableListOf<btRigidBody>()
    private val addBodies = mutableListOf<btRigidBody>()

    private lateinit var sndGoal: Sound
    private lateinit var sndCoin: Sound
    private lateinit var sndKey: Sound
    private lateinit var sndOver: Sound
    private lateinit var sndLoad: Sound
    private lateinit var sndBkg: Music

    // Assets
    private lateinit var batchSprite: SpriteBatch
    private lateinit var batchModel: ModelBatch
    private var skyBatch: ModelBatch? = null
    private lateinit var environment: Environment
    private lateinit var ambientenv: Environment

    private lateinit var cam: PerspectiveCamera
    private var camController: CameraInputController? = null

    private lateinit var fontScore: BitmapFont
    private lateinit var fontTxt: BitmapFont
    private lateinit var fontLayout : GlyphLayout

    private lateinit var imgLoading: Texture
    private lateinit var imgHelp: Texture

    /**
     * camDist and camHeight are overwritten from each level header. camFov also offsets the sky
     * rotation in logic.
     */
    private var camFov = 68f
    private var camDist = 3f
    private var camHeight = 2f

    private var blockSize = 1f
    private var ballSize = 0.5f
    /**
     * Spawn point, set by '*' in the item layer of the map; the default is one block above the
     * origin.
     */
    private var playerStart = Vector3(0f, blockSize, 0f)
    private var goalPos = Vector3(0f, 0f, 0f)

    private lateinit var opts: Map<String, Any>
    private lateinit var settings: Preferences
    private var level = 1
    private var idxSky = 1
    private var idxTile = 1
    /**
     * Chooses accelerometer tilt over the on-screen stick. The "level" button toggles it and
     * writes it to settings.
     */
    private var enableAccel = true

    // Game entities
    private var instances: MutableList<GameObject> = mutableListOf()
    private var ambientobjs: MutableList<GameObject> = mutableListOf()
    private var constructors: MutableMap<String, GameObject.Constructor> = mutableMapOf()
    private var spinners: MutableList<GameObject> = mutableListOf()
    private var droppers: MutableList<GameObject> = mutableListOf()
    private var coins: MutableList<GameObject> = mutableListOf()
    /**
     * One Raft per letter A to J. The waypoints met in map reading order are appended to its pts.
     */
    private var rafts: MutableMap<String, Raft> = mutableMapOf()
    /**
     * Key groups 0 to 4, keyed by letter offset. Each group holds the keys, door markers and
     * blocks of one colour.
     */
    private var keydoors: MutableMap<Int, KeyDoor> = mutableMapOf()
    private lateinit var buttons: UiButtonSet
    private var showHelp = false
    private var bkgMusic = true
    private var sndEffects = true

    private var coinScore = 0
    private var coinColor = ""
    private var starColor = ""
    /**
     * Centre of the coin button; draw centres the score text here.
     */
    private var posScore = ButtonPos()

    /**
     * gameEnding is true while the ball has dropped below -2 and has not come back above 0.
     * endSequence is true from goal contact until the next level loads.
     */
    private var collision = false
    private var gameEnding = false
    private var inspectMode = false
    private var endSequence = false
    /**
     * Radius and start time of the end-sequence orbit. A radius below 1 means the orbit has not
     * started yet.
     */
    private var camGoalDist = 0f
    private var camGoalRot = 0f

    // default gravity && player physics
    private var gravity = -9.8f
    /**
     * maxJump also acts as the jump switch: a header value of 0 or less disables both the jump
     * button and the jump force.
     */
    private var maxJump = 45f
    private var jumpDecay = 1.2f
    /**
     * jumpPower is the force for the current frame of a held jump; it decays while held and
     * refills to maxJump on landing. jumpLastY is the previous frame's vertical velocity, used to
     * spot a bounce.
     */
    private var jumpPower = 45f
    private var jumpLastY = 0f

    // UI controls
    private var joyX = 0f
    /**
     * joyX and joyY are the stick centre in pixels with y counted upward, joyR is its radius, and
     * joyPosX and joyPosY are the knob offset from the centre, kept within ±joyR.
     */
    private var joyY = 0f
    private var joyR = 0f
    private var joyPosX = 0f
    private var joyPosY = 0f
    private var joySz = 0f

    // picking
    private var pickLast = 0
    /**
     * selectionMaterial is copied onto a picked instance. originalMaterial holds a copy of that
     * instance's previous material so it can be restored when the pick changes.
     */
    private var selectionMaterial = Material()
    private var originalMaterial = Material()
    private var position = Vector3()
    private var speed = 90f


    // editor level stuff
    private var project = "project1"
    private var username = "player1"
    private var perspectiveCamera : PerspectiveCamera? = null

    // per level settings
    private var textureWidth = 16
    private var raftSpeed = 2f
    private var spinnerSpeed = 1f
    private var dropDist = -100f
    private var dropDelay = 2f
    private var dropSpeed = 10f
    /**
     * colors holds the five key and door colours, indexed by group. colorMats holds matching
     * materials and is rebuilt in buildModels after the header overrides colors.
     */
    private var colors: MutableList<Color> =  mutableListOf()
    private var colorMats: MutableList<Material> = mutableListOf()

    // screen sizes
    private var screenw = 0f
    private var screenh = 0f

    /**
     * Asset loader, polled by every Render until it reports done; models and textures are fetched
     * from it by name.
     */
    private var gameAssets = GameAssets()


    // Screen functions
    override fun Resize(width: Int, height: Int) {
        // Only stores the new size; Render also rereads the size every frame.
        screenw = 1f*width
        screenh = 1f*height
    }

    /**
     * Builds everything that outlives a single level: options, fonts, camera, HUD buttons, lights,
     * the physics world and sounds. It must run before Render and Reset, which rely on these
     * lateinit fields.
     */
    override fun Initialize(x_settings: Preferences, x_opts: Map<String, Any>?) {
        screenw = 1f*Gdx.graphics.width
        screenh = 1f*Gdx.graphics.height

        if (C.DEV) Gdx.app.log(C.APPNAME, "SCREEN SIZE : "+screenw +""+screenh)
        settings = x_settings
        opts = x_opts ?: mutableMapOf()

        // user settings
        enableAccel = x_settings.getBoolean("enableAccel", true)
        bkgMusic = x_settings.getBoolean("bkg-music", true)
        sndEffects = x_settings.getBoolean("snd-effects", true)

        // level is forced to 1 first, so a caller that passes no level option starts at the first
        // level; options from the caller override the defaults for player, level set and level.
        level = 1

        // game options
        username = EinfachJson().at(opts, ".", "username", username) as String
        project = EinfachJson().at(opts, ".", "project", project) as String
        level = EinfachJson().at(opts, ".", "level", level) as Int
        if (C.DEV) Gdx.app.log(C.APPNAME, "Loading ... $username, $project, $level")

        gameAssets.load()

        // Create sprite batch
        batchSprite = SpriteBatch()
        batchModel = ModelBatch()

        // Background for the loading screen. imgHelp is created only when showHelp is true, and
        // every later use checks showHelp first.
        imgLoading = Texture("images/background.jpg")

        // flag to tell loading screen to display help (only once)
        if (!C.global.containsKey("helpDisplayed")) {
            showHelp = true
            C.global["helpDisplayed"] = true
        }
        if (showHelp) {
            imgHelp  = Texture(Gdx.files.internal("images/helpdk.png"), true)
            imgHelp.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Nearest)
        }

        // ambientenv lights objects fully with no direction and is used for the sky. environment
        // gives the maze dim ambient light plus two directional lights.
        ambientenv =  Environment()
        ambientenv.set(ColorAttribute(ColorAttribute.AmbientLight, 1f, 1f, 1f, 1f))

        // lighting
        environment = Environment()
        environment.set(ColorAttribute(ColorAttribute.AmbientLight, 0.4f, 0.4f, 0.4f, 1f))
        environment.add(DirectionalLight().set(0.8f, 0.8f, 0.8f, 1.0f, -0.8f, -0.2f))
        environment.add(DirectionalLight().set(0.4f, 0.4f, 0.4f, -1.0f, -0.2f, -0.1f))

        // Create camera
        cam = PerspectiveCamera(camFov, screenw, screenh)
        cam.position.set(0f, 20f, 20f)
        cam.lookAt(0f, 0f, 0f)
        cam.direction.set(Vector3(0.0f, 0.0f, -1.0f))
        cam.up.set(Vector3(0f, 1f, 0f))
        cam.near = 1f
        cam.far = 100f
        cam.update()

        // HUD scale: on a 1920-pixel-wide screen sz is 120, so buttons are 120 pixels square with
        // 20-pixel margins along the top edge.
        val sz : Float = (screenw/16)  // 1/16 of the screen width
        buttons = UiButtonSet("ui/buttons.png", 256,256)
        buttons.addButton("menu", 1, 3, 20f, screenh - sz - 20f, sz, sz, 1f)
        // cx is the menu margin plus the menu width plus one more margin. For sz 120, cx is 160
        // and the score centre lands at x 220.
        val cx = (20f * 2f) + sz
        buttons.addButton("coin", 3, 3, cx,       screenh - sz - 20f, sz, sz, 1f)
        posScore.x = cx + (sz / 2)
        posScore.y = screenh - (sz / 2) - 20f
        // Right-aligned buttons step left by sz plus 20 each. The developer buttons exist only
        // when C.DEV is set.
        buttons.addButton("level",2, 3, screenw - sz - 20f, screenh - sz - 20f, sz, sz, 1f)
        buttons.addButton("refresh",0, 3, screenw - (sz * 2) - (20f * 2f), screenh - sz - 20f, sz, sz, 1f)
        if (C.DEV) {
            buttons.addButton("camera",3, 1, screenw - (sz * 3f) - (20f * 3f), screenh - sz - 20f, sz, sz, 1f)
            buttons.addButton("next", 1, 2, screenw - (sz * 4f) - (20f * 4f), screenh - sz - 20f, sz, sz, 1f)
            buttons.addButton("prev",0, 2, screenw - (sz * 5f) - (20f * 5f), screenh - sz - 20f, sz, sz, 1f)
        }
        // The stick centre and radius are both 2.5 sz, so the stick's disk touches the left and
        // bottom screen edges. With sz 120 it is centred at (300, 300) with radius 300.
        joySz = sz
        joyX = joySz * 2.5f
        joyY = joySz * 2.5f
        joyR = 2.5f * joySz

        buttons.addButton("jump", 1,1, screenw - (joySz * 3f), joySz * 2f,  joySz, joySz)
        // The knob sprite is disabled so the general buttons.draw skips it; draw renders it
        // separately at the knob position.
        buttons.addButton("dot", 3,2, 0f,  0f,  joySz, joySz)
        buttons.enable("dot", false)

        // Bullet Physics

        Bullet.init()
        // Bullet.init loads the native library and has to come before any bt object is created.
        // The world gravity set below is replaced every frame by handleInput.
        collisionConfig = btDefaultCollisionConfiguration()
        dispatcher = btCollisionDispatcher(collisionConfig)
        broadphase = btDbvtBroadphase()
        constraintSolver = btSequentialImpulseConstraintSolver()
        contactListener = MyContactListener()
        dynamicsWorld = btDiscreteDynamicsWorld(dispatcher, broadphase, constraintSolver, collisionConfig)
        dynamicsWorld.setGravity(Vector3(0f, -10f, 0f))

        // set-up per object selection material
        selectionMaterial.set(ColorAttribute.createDiffuse(Color.ORANGE))

        // create a decent font generator to draw some text on screen
        fontLayout = GlyphLayout()
        val pfont = FreeTypeFontParameter()
        // Text height is 40 percent of a button, so 48 pixels when sz is 120.
        pfont.size = (sz * 0.40f).toInt()
        pfont.color = Color(1f, 1f, 1f, 0.8f)
        pfont.minFilter = Texture.TextureFilter.Nearest
        pfont.magFilter = Texture.TextureFilter.Linear
        pfont.shadowColor = Color(0.5f, 0.5f, 0.5f, 0.5f)
        pfont.shadowOffsetX = 2; pfont.shadowOffsetY = 2
        pfont.borderColor = Color.BLACK
        pfont.borderWidth = 3f
        pfont.borderStraight = false
        pfont.flip = false
        // NOTE: don't dispose the generator until you are done with the font!
        var generator = FreeTypeFontGenerator(Gdx.files.internal("fonts/timeburnerbold.ttf"))
        generator.scaleForPixelHeight(pfont.size)
        fontTxt = generator.generateFont(pfont)
        generator.dispose()
        generator = FreeTypeFontGenerator(Gdx.files.internal("fonts/arialbd.ttf"))
        generator.scaleForPixelHeight(pfont.size)
        fontScore = generator.generateFont(pfont)
        generator.dispose()

        //Load sound effects
        if (sndEffects) {
            // Sounds are created only when effects are on, and every play call checks sndEffects
            // first. sndBkg is handled the same way, guarded by bkgMusic.
            sndGoal = Gdx.audio.newSound(Gdx.files.internal("sounds/goal.wav"))
            sndCoin = Gdx.audio.newSound(Gdx.files.internal("sounds/coin.wav"))
            sndKey = Gdx.audio.newSound(Gdx.files.internal("sounds/key.wav"))
            sndOver = Gdx.audio.newSound(Gdx.files.internal("sounds/over.wav"))
            sndLoad = Gdx.audio.newSound(Gdx.files.internal("sounds/load.wav"))
            sndLoad.play(1f)
        }
        if (bkgMusic) {
            sndBkg = Gdx.audio.newMusic(Gdx.files.internal("sounds/music.wav"))
            sndBkg.isLooping = true
        }
    }

    /**
     * Clears all level state so loadMap can rebuild it. The bodies of everything in instances
     * leave the world, all entity collections are emptied and per-level tunables return to
     * defaults. Colours return to the five defaults before a header can override them.
     */
    fun Reset() {
        // get rid of game stuff
        clock = 0f
        gameEnding = false
        endSequence = false
        camGoalDist = 0f
        buttons.reset()
        for (go in instances) dynamicsWorld.removeRigidBody(go?.body)
        instances.clear()
        ambientobjs.clear()
        constructors.clear()
        spinners.clear()
        droppers.clear()
        coins.clear()
        playerObj = null
        goalObj = null
        rafts.clear()
        keydoors.clear()
        coinScore = 0
        idxSky = 1
        idxTile = 1
        raftSpeed = 2f
        spinnerSpeed = 1f
        playerStart = Vector3(0f, blockSize, 0f)

        colorMats.clear()
        colors = mutableListOf(Color.BLUE, Color.GREEN, Color.RED, Color.ORANGE, Color.YELLOW)

    }

    /**
     * Stops the music, clears the level and asks the host to show the menu through setScreen, if
     * setScreen is set.
     */
    fun gotoMenu() {
        if (bkgMusic) sndBkg.stop()
        Reset()
        setScreen?.invoke("menu", null)
    }

    /**
     * Teardown hook: stops and disposes the background music when it was created, then clears the
     * level.
     */
    override fun Destroy() {
        if (bkgMusic) {
            sndBkg.stop()
            sndBkg.dispose()
        }
        Reset()
    }


    /**
     * Per-frame entry point. While assets stream in, it draws only the loading screen and returns.
     * After that it runs either input handling or the end sequence, and then logic and draw, in
     * that order.
     */
    override fun Render() {
        if (!gameAssets.update()) {
            // display loading
            val pctLoaded = (gameAssets.progress * 100).toInt()
            // progress is a fraction from 0 to 1, so a value of 0.37 shows as "Loading 37%".
            Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)
            batchSprite.begin()
            batchSprite.draw(imgLoading, 0f, 0f, screenw, screenh)
            val txt = "Loading $pctLoaded%"
            fontLayout.setText(fontTxt, txt)
            val lx = screenw / 2f - (fontLayout.width / 2f)
            fontTxt.draw(batchSprite, txt, lx, fontLayout.height * 3f)
            if (showHelp) {
                batchSprite.draw(imgHelp, 0f, 0f, screenw, screenh) // draw on top
            }
            batchSprite.end()
            return
        }

        // loadMap needs textures and models from gameAssets, so the first level is built on the
        // first frame after loading completes and not in Initialize.
        if (loading) {
            loading = false
            loadMap()
        }

        // Reread each frame because handleInput, the joystick maths and the full-screen images use
        // screenw and screenh.
        screenw = 1f*Gdx.graphics.width
        screenh = 1f*Gdx.graphics.height
        // Get the time passed since the last render (capped)
        delta = Math.min(1f / 30f, Gdx.graphics.deltaTime)
        // delta is capped at 1/30 second, so a single long frame cannot move animations and the
        // physics step by a large amount; a 0.2-second hitch counts as 0.0333.
        clock += delta

        if (!endSequence) {
            handleInput()
        } else {
            // Removes the ball without respawning it, so it cannot roll or fall while the camera
            // flies away.
            if (playerObj != null){
                resetPlayer(false)
            }

            // On the first frame of the sequence the radius starts at camDist, at least 1, and
            // camGoalRot records the clock so the orbit angle begins at 0. After that the radius
            // grows 2 percent per frame.
            if (1f > camGoalDist) {
                camGoalDist = camDist
                if (1f > camGoalDist) camGoalDist = 1f
                camGoalRot = clock
            } else {
                camGoalDist *= 1.02f
            }
            val pos = cam.position
            // Height also grows 2 percent per frame from at least 0.1. Starting at 0.1 it needs
            // about 395 frames to pass 250; a higher starting camera gets there sooner.
            if (0.1f > pos.y) {
                pos.y = 0.1f
            }
            pos.y *= 1.02f
            // Circles the goal, using seconds since the sequence began as the angle in radians, so
            // one lap takes about 6.3 seconds.
            pos.x = goalPos.x + (Math.sin((clock - camGoalRot).toDouble()).toFloat() * (camGoalDist))
            pos.z = goalPos.z + (Math.cos((clock - camGoalRot).toDouble()).toFloat() * (camGoalDist))
            cam.position.set(pos)
            cam.direction.set(Vector3(0.0f, 0.0f, -1.0f))
            cam.up.set(Vector3(0f, 1f, 0f))
            cam.lookAt(goalPos)
            cam.update(true)
            if (250f < pos.y) {
                // camera has flown far enough: level done, load the next one
                levelDefeated(level)
                // Progress is saved under the finished level's number before level advances.
                // loadMap then calls Reset, which clears endSequence and the orbit radius.
                level += 1
                loadMap()
            }
        }

        // logic still runs during the end sequence, so props keep animating and physics keeps
        // stepping.
        logic()
        draw()
    }

    /**
     * Builds one Model with named nodes from the level's tile texture, and registers
     * GameObject.Constructor entries that pair a node with a Bullet shape and a mass. It must run
     * after Reset and after the header colours are applied, because it turns colors into
     * colorMats.
     */
    private fun buildModels() {
        for (c in colors) colorMats.add(Material(ColorAttribute.createDiffuse(c)))


        val modelBuilder = ModelBuilder()
        modelBuilder.begin()
        // An unknown tile number falls back to tile1. A textureWidth property of 0 or less falls
        // back to the default of 16 pixels per cell.
        if (null == gameAssets.get("tile$idxTile")) idxTile = 1  // no matching tile
        var tex = gameAssets.get("tile$idxTile") as Texture
        var tsz = gameAssets.getProp("tile$idxTile", "textureWidth") as Int
        if (0 >= tsz) tsz = textureWidth

        // The tile texture is a grid of square cells tsz wide. Row 0 supplies the ground looks and
        // row 2 supplies the ball, raft and capsule. With tsz 16, ground3 samples x 48 to 64 of
        // row 0.
        for (idx in 0 until 10) {
            val node = modelBuilder.node()
            node.id = "ground$idx"
            modelBuilder.part("box", GL20.GL_TRIANGLES, VertexAttributes.Usage.Position.toLong() or VertexAttributes.Usage.Normal.toLong() or VertexAttributes.Usage.TextureCoordinates.toLong(), Material(TextureAttribute.createDiffuse(TextureRegion(tex, tsz * idx, tsz * 0, tsz, tsz)))).box(blockSize, blockSize, blockSize)
        }
        modelBuilder.node().id = "sphere"
        modelBuilder.part("sphere", GL20.GL_TRIANGLES, VertexAttributes.Usage.Position.toLong() or VertexAttributes.Usage.Normal.toLong() or VertexAttributes.Usage.TextureCoordinates.toLong(), Material(TextureAttribute.createDiffuse(TextureRegion(tex, tsz * 0, tsz * 2, tsz, tsz)))).sphere(ballSize, ballSize, ballSize, 20, 20)
        modelBuilder.node().id = "raft"
        modelBuilder.part("box", GL20.GL_TRIANGLES, VertexAttributes.Usage.Position.toLong() or VertexAttributes.Usage.Normal.toLong() or VertexAttributes.Usage.TextureCoordinates.toLong(), Material(TextureAttribute.createDiffuse(TextureRegion(tex, tsz * 1, tsz * 2, tsz, tsz)))).box(blockSize, blockSize, blockSize)
        modelBuilder.node().id = "capsule"
        modelBuilder.part("capsule", GL20.GL_TRIANGLES, VertexAttributes.Usage.Position.toLong() or VertexAttributes.Usage.Normal.toLong() or VertexAttributes.Usage.TextureCoordinates.toLong(), Material(TextureAttribute.createDiffuse(TextureRegion(tex, tsz * 2, tsz * 2, tsz, tsz)))).capsule(0.2f, 1f, 10)

        modelBuilder.node().id = "keydoor"
        // The keydoor node starts with the first group colour; each block later swaps in its own
        // group's material.
        modelBuilder.part("box", GL20.GL_TRIANGLES, VertexAttributes.Usage.Position.toLong() or VertexAttributes.Usage.Normal.toLong() or VertexAttributes.Usage.TextureCoordinates.toLong(), colorMats[0]).box(blockSize, blockSize, blockSize)
        val model = modelBuilder.end()

        // Mass 0 makes ground, raft and block bodies static unless flagged kinematic, while the
        // ball and capsule get mass 1. Box half extents are half a block, 0.5 for a 1-unit block,
        // and the ball's radius ballSize/2 matches the sphere drawn with ballSize as its width.
        for (idx in 0 until 11) constructors["ground$idx"] = GameObject.Constructor(model, "ground$idx", btBoxShape(Vector3(blockSize/2f, blockSize/2f, blockSize/2f)), 0f)
        constructors["sphere"] = GameObject.Constructor(model, "sphere", btSphereShape(ballSize/2f), 1f)
        constructors["raft"] = GameObject.Constructor(model, "raft", btBoxShape(Vector3(blockSize/2f, blockSize/2f, blockSize/2f)), 0f)
        constructors["keydoor"] = GameObject.Constructor(model, "keydoor", btBoxShape(Vector3(blockSize/2f, blockSize/2f, blockSize/2f)), 0f)
        constructors["capsule"] = GameObject.Constructor(model, "capsule", btCapsuleShape(0.2f, .5f), 1f)

    }

    /**
     * Turns input into a gravity tilt and a jump force. HUD clicks, a touch in the lower-right
     * quarter, and the stick or accelerometer are read first; arrow keys and space are read last
     * and override them.
     */
    private fun handleInput() {

        // While the help overlay shows, all input is swallowed until a touch dismisses it.
        if (showHelp) {
            if (Gdx.input.isTouched) showHelp = false
            return
        }
        var alt = false
        var mx = 0f
        var my = 0f
        var jumpPressed = false
        // "next", "prev" and "refresh" rebuild the level at once inside this loop. "level"
        // switches between the accelerometer and on-screen direction buttons and saves the choice.
        // Direction buttons lean gravity by 1.5 on one axis.
        val clicks = buttons.getClicks(clock)
        for (click in clicks) {
            if ("menu" == click)   { gotoMenu() }
            if ("jump" == click)   { jumpPressed = true }
            if ("left" == click)   { mx = -1.5f }
            if ("right" == click)  { mx = 1.5f }
            if ("up" == click)     { my = -1.5f }
            if ("down" == click)   { my = 1.5f }
            if ("next" == click)   { level++ ; loadMap() }
            if ("prev" == click)   { level-- ; loadMap() }
            if ("level" == click)  { enableAccel = !enableAccel
                buttons.enable(mutableListOf("right", "left", "up", "down"), !enableAccel)
                settings.putBoolean("enableAccel", enableAccel)
                settings.flush()
            }
            if ("refresh" == click){ loadMap() }
            if ("camera" == click) { alt = true }
        }
        // Any touch in the lower-right quarter counts as a jump. Screen y grows downward, so yy
        // above half the height means the bottom half.
        if (Gdx.input.isTouched) {
            val xx = (Gdx.input.getX()).toFloat()
            val yy = (Gdx.input.getY()).toFloat()
            if ((xx > (screenw - screenw/2)) && (yy > (screenh - screenh/2))) {
                jumpPressed = true
            }
        }

        // Inspect mode hands the camera to a CameraInputController, and logic stops following the
        // ball. Leaving it installs the no-op processor and moves the camera back.
        if (alt || Gdx.input.isKeyJustPressed(Input.Keys.I)) {
            inspectMode = !inspectMode
            if (inspectMode) {
                if (null == camController) {
                    camController = CameraInputController(cam)
                    Gdx.input.inputProcessor = camController
                    cam.position.set(0f, 20f, 20f)
                    cam.lookAt(0f, 0f, 0f)
                    cam.rotate(0f, 0f, 0f, 0f)
                    cam.update(true)
                }
            } else {
                if (null != camController) {
                    Gdx.input.inputProcessor = MyInputProcessor()
                    camController = null
                    cam.position.set(0f, 10f, 10f)
                    cam.lookAt(0f, 0f, 0f)
                    cam.rotate(0f, 0f, 0f, 0f)
                    cam.translate(0f, 0f, 0f)
                    cam.rotateAround(Vector3(0f, 0f, 0f), Vector3(0f, 0f, 0f), 0f)
                    cam.update(true)
                }
            }
        }

        if (inspectMode && null != camController) camController?.update()

        var ax = 0f
        var ay = 0f
        // check joystick area
        if (!enableAccel) {
            // On-screen stick: the first of up to four touch pointers inside a square of ±2 radii
            // around the centre drives it. Pointer y is flipped to count from the bottom, like
            // joyY.
            var jpx = 0f
            var jpy = 0f
            for (idx in 0..3) {
                if (Gdx.input.isTouched(idx)) {
                    val jx: Float = Gdx.input.getX(idx).toFloat()
                    val jy: Float = screenh - Gdx.input.getY(idx)
                    val jr = joyR
                    val rmin2 = jr * 2f
                    if ((((joyX - rmin2) < jx) && ((joyX + rmin2) > jx)) && (((joyY - rmin2) < jy) && ((joyY + rmin2) > jy))) {
                        // jr serves as the centre because joyX and joyY equal joyR. Each axis is
                        // held to ±r and then scaled to ±2, so with r 300 a touch 150 pixels right
                        // of centre gives mx 1. my is negated so that pushing up leans gravity
                        // toward negative z, away from the camera.
                        jpx = jx - jr
                        if (jpx > jr) jpx = jr else if (jpx < -jr) jpx = -jr
                        jpy = jy - jr
                        if (jpy > jr) jpy = jr else if (jpy < -jr) jpy = -jr
                        mx = jpx * 2f / jr
                        my = -jpy * 2f / jr
                        break
                    }
                }
            }
            // With no pointer inside the area, the knob returns to the centre.
            joyPosX = jpx
            joyPosY = jpy
        } else {
            // check fine tuning from accelerometer
            ax = Gdx.input.accelerometerX
            // Accelerometer mode: device y tilt maps to knob x and device x tilt to knob y, scaled
            // so that 3 units of acceleration reach the rim; ay 1.5 with r 300 gives tx 150. Each
            // frame the knob moves a quarter of the way to its target, which smooths jitter.
            ay = Gdx.input.accelerometerY
            val aXmax = joyR
            val divisor = 3f
            var tx = ay * aXmax / divisor
            if (tx > aXmax) tx = aXmax else if (tx < -aXmax) tx = -aXmax
            var ty = -ax * aXmax / divisor
            if (ty > aXmax) ty = aXmax else if (ty < -aXmax) ty = -aXmax
            joyPosX = (joyPosX * divisor + tx) / 4f
            joyPosY = (joyPosY * divisor + ty) / 4f
        }

        // check key presses
        if (Gdx.input.isKeyPressed(Input.Keys.RIGHT)) mx = 1.5f else if (Gdx.input.isKeyPressed(Input.Keys.LEFT)) mx = -1.5f
        if (Gdx.input.isKeyPressed(Input.Keys.UP)) my = -1.5f else if (Gdx.input.isKeyPressed(Input.Keys.DOWN)) my = 1.5f
        if (Gdx.input.isKeyPressed(Input.Keys.SPACE)) jumpPressed = true

        // adjust gravity before jumps
        if (0f == mx && 0f == my) {
            // The vertical part of gravity is always gravity, and the horizontal parts lean the
            // world. With no stick, button or key input, accelerometer readings above 0.1 lean it,
            // otherwise it points straight down. Any directional input leans it by mx and my, up
            // to 2 per axis from the stick.
            if ((enableAccel) && ((0.1f < abs(ax)) || (0.1f < abs(ay)))) dynamicsWorld.setGravity(Vector3(ay, gravity, ax)) else dynamicsWorld.setGravity((Vector3(0f, gravity, 0f)))
        } else {
            dynamicsWorld.setGravity((Vector3(mx, gravity, my)))
        }

        // jump control
        if (jumpPressed && 0f < maxJump) {
            // Holding jump applies a shrinking upward force every frame: 45, then 37.5, then 31.25
            // with the defaults, so holding longer adds less each frame.
            playerObj?.body?.applyForce(Vector3(0f, jumpPower, 0f), Vector3())
            jumpPower /= jumpDecay
        } else {
            // After release, a jumpPower below maxJump means a jump took place, and it refills
            // only on landing. A landing is either a switch from falling to rising (a bounce) or a
            // vertical speed within ±0.01. Any other state zeroes the power, so pressing again in
            // mid-air does nothing.
            if (maxJump > jumpPower) {
                val player = playerObj
                if (null != player) {
                    val playerVel = player.body.getLinearVelocity()
                    if ((0f > jumpLastY && 0f < playerVel.y) || (-0.01f < playerVel.y && 0.01f > playerVel.y)) {
                        jumpPower = maxJump // this is a landing, reset jump power
                    } else {
                        jumpPower = 0f // mid-air stuff
                    }
                    jumpLastY = playerVel.y
                }
            }

        }
    }

        /**
         * Per-frame rules and animation: fall detection and camera follow, then posing of
         * kinematic props through their world transforms, then the physics step and the listener's
         * queued body changes. Each animated object follows the same steps. The body's transform
         * is read and its translation saved, the rotation is rebuilt from Euler angles, which also
         * clears the translation, and the saved translation is added back before the transform is
         * written to the body.
         */
        private fun logic() {

            if (!endSequence) {
                if (null != playerObj) {
                    val pvec = Vector3()
                    playerObj?.transform?.getTranslation(pvec)
                    // Dropping below -2 is announced once: the music stops and the game-over sound
                    // plays, and climbing back above 0 resumes the music. Below -50 the level
                    // restarts, and the return skips the rest of the frame because loadMap has
                    // already rebuilt everything.
                    if (-2f > pvec.y) {
                        if (!gameEnding) {
                            gameEnding = true
                            if (bkgMusic) sndBkg.stop()
                            if (sndEffects) sndOver.play()
                        }
                    } else if (gameEnding && (0f < pvec.y)) {
                        gameEnding = false
                        if (bkgMusic) sndBkg.play()
                    }
                    if (-50f > pvec.y) {
                        loadMap()
                        return
                    }
                    if (!inspectMode) {
                        // The camera sits camDist behind the ball in +z and camHeight above it.
                        // Below the floor plane the ball's height is doubled first, so at y -3 the
                        // camera sits at -6 + 2 = -4.
                        val centerPlayer = Vector3(pvec)
                        if (0f > pvec.y) pvec.y = 2f * pvec.y // add more  down
                        pvec.y += camHeight
                        pvec.z += camDist
                        cam.position.set(pvec)
                        cam.direction.set(Vector3(0.0f, 0.0f, -1.0f))
                        cam.up.set(Vector3(0f, 1f, 0f))
                        cam.lookAt(centerPlayer)
                        cam.update(true)
                    }
                }
            }

            // slowly rotate the sky
            if (null != skyObj) {
                skyObj?.body?.getWorldTransform(skyObj?.transform)
                val skyTrn = Vector3()
                skyObj?.transform?.getTranslation(skyTrn)
                // The sky's angle drifts half a degree per second from an offset of 180 minus
                // camFov, which is 112 degrees at the default field of view.
                var skyX = (180 - camFov) + (clock / 2f)
                val skyY = 0f
                val skyZ = 0f
                skyX %= 360f
                skyObj?.transform?.setFromEulerAngles(skyX, skyY, skyZ)
                skyObj?.transform?.trn(skyTrn)
                skyObj?.body?.setWorldTransform(skyObj?.transform)
            }

            // spin objective
            if (null != goalObj) {
                goalObj?.body?.getWorldTransform(goalObj?.transform)
                val goalTrn = Vector3()
                goalObj?.transform?.getTranslation(goalTrn)
                // The goal swings back and forth between -360 and 360 degrees instead of turning
                // steadily.
                val goalX = (Math.sin(clock.toDouble()).toFloat() * 360 )
                val goalY = 0f
                val goalZ = 0f
                goalObj?.transform?.setFromEulerAngles(goalX, goalY, goalZ)
                goalObj?.transform?.trn(goalTrn)
                goalObj?.body?.setWorldTransform(goalObj?.transform)
            }

            // spin spinners
            for (go in spinners) {
                if (null != go && 0f != go.spin) {
                    go.body?.getWorldTransform(go.transform)
                    val trn = Vector3()
                    go.transform?.getTranslation(trn)
                    val x = 0f
                    val y = 90f
                    // Spinners turn at spin times spinnerSpeed degrees per second, ±500 at speed
                    // 1, which is a full turn in 0.72 seconds; the fixed 90 degrees tilts the
                    // capsule.
                    val z = (clock * go.spin * spinnerSpeed) % 360f
                    go.transform?.setFromEulerAngles(x, y, z)
                    go.transform?.trn(trn)
                    go.body?.setWorldTransform(go.transform)
                }
            }

            // rock coins
            for (go in coins) {
                if (null != go) {
                    go.body?.getWorldTransform(go.transform)
                    val trn = Vector3()
                    go.transform?.getTranslation(trn)
                    // Coins rock through ±180 degrees on a sine of the clock.
                    val x = (Math.sin(clock.toDouble()).toFloat() * 180f)
                    val y = 0f
                    val z = 0f
                    go.transform?.setFromEulerAngles(x, y, z)
                    go.transform?.trn(trn)
                    go.body?.setWorldTransform(go.transform)
                }
            }

            // drop traps
            for (go in droppers) {
                // An armed dropper first counts down dropDelay while jittering up or down at 0.1
                // units per second at random. It then moves at dropSpeed toward dropDist and stops
                // within 1 unit of it. With the defaults, a block at height 0 starts after 2
                // seconds and sinks at 10 units per second until about -99.
                if (null != go &&  go.dropStart) {
                    if (0f < go.dropDelay) go.dropDelay -= delta
                    go.body?.getWorldTransform(go.transform)
                    val trn = Vector3()
                    go.transform?.getTranslation(trn)
                    if (1f < abs(go.dropDist - trn.y)) {
                        var dps = go.dropSpeed
                        if (0f < go.dropDelay) {
                            dps = if (0.5 > Math.random()) 0.1f else -0.1f
                        }
                        if (go.dropDist > trn.y) {
                            trn.y += dps * delta
                        } else {
                            trn.y -= dps * delta
                        }
                        go.transform?.setFromEulerAngles(0f, 0f, 0f)
                        go.transform?.trn(trn)
                        go.body?.setWorldTransform(go.transform)
                    }
                }
            }
            // raft trains
            for (raft in rafts.values) {
                // Each raft advances itself along its waypoints; MoveRaft receives both the clock
                // and the frame time.
                raft.MoveRaft(clock, delta)
            }

            // spin keys and doors
            for (kdoor in keydoors.values) {
                // Keys swing through ±270 degrees, and door markers do the same at a quarter of
                // the rate.
                for (go in kdoor.keys) {
                    if (null != go) {
                        go.body?.getWorldTransform(go.transform)
                        val trn = Vector3()
                        go.transform?.getTranslation(trn)
                        val x = (Math.sin(clock.toDouble()).toFloat() * 270f)
                        val y = 0f
                        val z = 0f
                        go.transform?.setFromEulerAngles(x, y, z)
                        go.transform?.trn(trn)
                        go.body?.setWorldTransform(go.transform)
                    }
                }
                for (go in kdoor.doors) {
                    if (null != go) {
                        go.body?.getWorldTransform(go.transform)
                        val trn = Vector3()
                        go.transform?.getTranslation(trn)
                        val x = (Math.sin(clock.toDouble()/4f).toFloat() * 270f)
                        val y = 0f
                        val z = 0f
                        go.transform?.setFromEulerAngles(x, y, z)
                        go.transform?.trn(trn)
                        go.body?.setWorldTransform(go.transform)
                    }
                }

                // move key door blocks into place once their key is found
                for (go in kdoor.blocks) {
                    // Blocks close a tenth of the remaining distance each frame and snap into
                    // place once every axis is within 0.01. From 10 units away that takes about 66
                    // frames.
                    if (null != go && go.move) {
                        go.body?.getWorldTransform(go.transform)
                        val trn = Vector3()
                        go.transform?.getTranslation(trn)
                        // calculate closeness
                        val ax = (go.moveTo.x - trn.x)
                        val ay = (go.moveTo.y - trn.y)
                        val az = (go.moveTo.z - trn.z)
                        if ((-0.01f < ax) && (0.01f > ax) && (-0.01f < ay) && (0.01f > ay) && (-0.01f < az) && (0.01f > az)) {
                            go.move = false
                            trn.x = go.moveTo.x
                            trn.y = go.moveTo.y
                            trn.z = go.moveTo.z
                        } else {
                            trn.x += ax/10f
                            trn.y += ay/10f
                            trn.z += az/10f
                        }
                        go.transform?.setFromEulerAngles(0f, 0f, 0f)
                        go.transform?.trn(trn)
                        go.body?.setWorldTransform(go.transform)
                    }
                }

            }

            // step physics and check collisions
            dynamicsWorld.stepSimulation(delta, 5, 1f / 60f)
            // The step runs at most five fixed substeps of 1/60 second, normally two given the
            // 1/30 cap. Bodies cannot be added or removed while Bullet is inside the step, so the
            // listener's queues are applied only here, removals first.
            for (b in removeBodies) dynamicsWorld.removeRigidBody(b)
            for (b in addBodies) dynamicsWorld.addRigidBody(b)
            removeBodies.clear()
            addBodies.clear()
        }

        /**
         * Draws the 3D scene, then the HUD in screen pixels.
         */
        private fun draw() {
            // clear the screen
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)
            batchModel.begin(cam)
            // Maze objects use the directional lighting, and the sky uses the full ambient
            // environment.
            batchModel.render(instances, environment)
            batchModel.render(ambientobjs, ambientenv)
            batchModel.end()

            // 2D overlay drawn on top of the 3D scene
            batchSprite.begin()

            buttons.draw(batchSprite)
            if (!enableAccel) {
                // The knob sprite is centred on the stick centre plus the current offset.
                buttons.draw(batchSprite,"dot", joyX + joyPosX - joySz / 2f, joyY + joyPosY - joySz / 2f)
            }

            // draw score centered at coin
            val txt = coinScore.toString()
            fontLayout.setText(fontScore, txt)
            val lx = posScore.x - (fontLayout.width / 2f)
            // GlyphLayout measures the text so the score is centred on posScore; BitmapFont takes
            // y at the top of the text, hence half the height is added.
            fontScore.draw(batchSprite, txt, lx, posScore.y + (fontLayout.height/2f))

            // The help image is drawn last so that it covers the HUD.
            if (showHelp) {
                batchSprite.draw(imgHelp, 0f, 0f, screenw, screenh)
            }
            batchSprite.end()
        }


    /**
     * Ray picking: returns the index in instances of the hit instance whose centre is nearest the
     * ray origin, or -1 if nothing is hit. Each instance is treated as a sphere of its radius
     * around its translation plus center. The intersection test runs only for instances nearer
     * than the best so far.
     */
    private fun getObject(screenX: Float, screenY: Float): Int {
        var result : Int = -1
        val ray = cam.getPickRay(screenX, screenY)
        var closest = -1f
        for (i in instances.indices) {
            val instance: GameObject? = instances[i]
            if (instance != null) {
                instance.transform.getTranslation(position)
                position.add(instance.center)
                val dist2 = ray.origin.dst2(position)
                if (closest < 0f || dist2 < closest) {
                    if (Intersector.intersectRaySphere(ray, position, instance.radius, null)) {
                        result = i
                        closest = dist2
                    }
                }
            }
        }
        return result
    }

    /**
     * Highlights one instance by replacing its first material with selectionMaterial, and restores
     * the previous pick from originalMaterial. Only indices above 0 are highlighted or restored,
     * so 0 and -1 both just clear the pick. Values must be valid indices into the current
     * instances.
     */
    fun setSelected(value: Int) {
        if (pickLast == value) return
        if (0 < pickLast) {
            val lastInstance = instances[pickLast]
            val lastMat = lastInstance?.materials?.get(0)

            if (lastMat != null) {
                lastMat.clear()
                lastMat.set(originalMaterial)
            }
        }
        pickLast = value
        if (0 < value) {
            val instance: GameObject? = instances.get(value)
            val instanceMat: Material? = instance?.materials?.get(0)

            if (instanceMat != null) {
                originalMaterial.clear()
                originalMaterial.set(instanceMat)
                instanceMat.clear()
                instanceMat.set(selectionMaterial)
            }
        }
    }

    /**
     * Removes the current ball from the world and from instances. Unless setStart is false, it
     * then builds a fresh ball at playerStart.
     */
    private fun resetPlayer(setStart : Boolean = true) {
        // remove if existing
        if (null != playerObj) {
            dynamicsWorld.removeRigidBody(playerObj?.body)
            instances.remove(playerObj)
            playerObj = null
        }
        if (setStart) {
            val newPlayer = constructors["sphere"]?.construct()
            if (null != newPlayer) {
                playerObj = newPlayer
                newPlayer.transform.setFromEulerAngles(0f, 0f, 0f)
                newPlayer.transform.trn(playerStart)
                newPlayer.body.setWorldTransform(newPlayer.transform)
                newPlayer.body.setFriction(0.1f)
                newPlayer.body.setRollingFriction(0.001f)
                // The custom material callback flag makes Bullet report this body's contacts to
                // the listener; a filter of 0 leaves matching to the other bodies' filters.
                // Disabling deactivation keeps the ball simulated while it rests, so a tilt in
                // gravity always moves it.
                newPlayer.body.collisionFlags = newPlayer.body.collisionFlags or btCollisionObject.CollisionFlags.CF_CUSTOM_MATERIAL_CALLBACK
                newPlayer.body.userValue = PLAYER_FLAG
                newPlayer.body.contactCallbackFlag = PLAYER_FLAG
                newPlayer.body.contactCallbackFilter = 0
                newPlayer.body.activationState = Collision.DISABLE_DEACTIVATION
                instances.add(newPlayer)
                dynamicsWorld.addRigidBody(newPlayer.body)
            }
        }
    }

    /**
     * Parses "#rgb" or "#rrggbb", with or without '#', into an opaque Color. "#f80" doubles each
     * digit to ff, 88 and 00, giving 1.0, 0.533 and 0. Other lengths, bad digits and an empty
     * string (hex[0] throws) all give null.
     */
    fun html2col(html : String) : Color? {
        var hex = html
        var result : Color? = null
        try {

            if ('#' == hex[0]) hex = hex.substring(1)
            if (3 == hex.length) {
                val r = hex.substring(0, 1).toInt(16)
                val g = hex.substring(1, 2).toInt(16)
                val b = hex.substring(2, 3).toInt(16)
                result = Color((r or (r shl 4)).toFloat() / 255f, (g or (g shl 4)).toFloat() / 255f, (b or (b shl 4)).toFloat() / 255f, 1f)
            } else if (6 == hex.length) {
                val r = hex.substring(0, 2).toInt(16).toFloat() / 255f
                val g = hex.substring(2, 4).toInt(16).toFloat() / 255f
                val b = hex.substring(4, 6).toInt(16).toFloat() / 255f
                result = Color(r, g, b, 1f)
            }

        } catch (e : Exception) {
        }
        return result
    }

    /**
     * Rebuilds the world for the current level. It reads the level text, applies header settings,
     * builds models, places every tile and item, and then spawns the ball. It goes to the menu
     * when the level is missing locally or has fewer than two map rows.
     */
    fun loadMap() {
        Reset()

        // reset camera
        if (!inspectMode) {
            // Outside inspect mode the camera is reset and far is raised to 300; logic places it
            // behind the ball on the next frame.
            cam.position.set(0f, 0f, 0f)
            cam.lookAt(0f, 0f, 0f)
            cam.direction.set(Vector3(0.0f, 0.0f, -1.0f))
            cam.up.set(Vector3(0f, 1f, 0f))
            cam.near = 1f
            cam.far = 300f
            cam.update()
        }
        if (1 > level) level = 1

        var lvlStr = ""
        // Remote mode: an empty reply means there is no such level, so level 1 is tried, and level
        // is reset only if that works. Local mode uses two-digit file names, so level 7 of
        // project1 is levels/project1/level-07.txt; a missing file returns to the menu.
        if (!C.LOCAL) {
            lvlStr = getLevel(level)
            if (lvlStr.isEmpty()) {
                lvlStr = getLevel(1)
                if (lvlStr.isNotEmpty()) level = 1
            }
        } else {
            var level_number = String.format("%02d", level)
            if (!Gdx.files.internal("levels/$project/level-$level_number.txt").exists()) {
                level = 1
                level_number = String.format("%02d", level)
                gotoMenu()
                return
            }
            lvlStr = Gdx.files.internal("levels/$project/level-$level_number.txt").readString()
        }

        // header lines come first, "#---" starts map rows, "#+++" switches back to header
        val lines = lvlStr.split("\n")
        val map = mutableListOf<String>()
        var hdr  = ""
        var isHdr = true
        for (lstr in lines) {
            // Trimming ignores indentation and turns whitespace-only lines into empty strings,
            // which separate map layers.
            val row = lstr.trim()
            if ((4 <= row.length) && ("#---" == row.substring(0, 4))) {
                isHdr = false
                continue
            }
            if ((4 <= row.length) && ("#+++" == row.substring(0, 4))) {
                isHdr = true
                continue
            }
            if (isHdr) {
                hdr += row+"\n"
            } else {
                map.add(row)
            }
        }

        if (2 > map.size) {
            gotoMenu()
            return
        }

        // Header text is parsed leniently, and each key falls back to a default. Some defaults
        // differ from Reset's: raftSpeed is 1 here but 2 there.
        val hdrbag = EinfachJson().Decode(hdr, mutableMapOf("bestEffort" to true))
        idxSky = hdrbag.getInt(".", "sky", 1)
        idxTile = hdrbag.getInt(".", "tile", 1)
        raftSpeed = hdrbag.getFloat(".", "raftSpeed", 1f)
        spinnerSpeed = hdrbag.getFloat(".", "spinnerSpeed", 1f)
        camDist = hdrbag.getFloat(".", "camDist", 3f)
        camHeight = hdrbag.getFloat(".", "camHeight", 2f)

        dropDist = hdrbag.getFloat(".", "dropDist", -100f)
        dropDelay = hdrbag.getFloat(".", "dropDelay", 2f)
        dropSpeed = hdrbag.getFloat(".", "dropSpeed", 10f)

        maxJump = hdrbag.getFloat(".", "maxJump", 45f)
        jumpDecay = hdrbag.getFloat(".", "jumpDecay", 1.2f)

        coinColor = hdrbag.getString(".", "coinColor", "")
        starColor = hdrbag.getString(".", "starColor", "")

        buttons.enable("jump", (0f < maxJump))

        // Header keys door1 to door5 recolour groups 0 to 4; a colour that fails to parse leaves
        // the default.
        for (cid in 1 until 6) {
            if (hdrbag.isSet("", "door" + cid)) {
                val html = hdrbag.getString("", "door" + cid, "")
                val color = html2col(html)
                if (null != color) colors[cid - 1] = color

            }
        }

        // A camDist between -0.1 and 0.1 becomes 0.1, and camHeight is at least 1.
        if (0.1f > camDist && -0.1f < camDist) camDist = 0.1f
        if (1f > camHeight) camHeight = 1f
        buildModels()

        // calculate maximums/minimums before adding blocks/props
        var xmax : Int = 0
        // The map is a stack of layers separated by blank lines. This pass counts layers in ymax
        // and rows per layer in xmax. xfix gets the largest row count of any layer that a blank
        // line closes, or the last layer's count when none was closed, and later centres rows on
        // z.
        var xfix = 0f
        var ymax : Int = 0
        for (mrow in map) {
            if (0 >= mrow.length) {
                if (xfix < xmax) xfix = xmax.toFloat()
                xmax = 0
                continue
            }
            if (0 >= xmax) ymax++
            xmax++
        }

        if (0f >= xfix) xfix = xmax.toFloat()
        xfix *= blockSize
        // Layers sit 2 units apart vertically, with the first layer on top: with three layers the
        // first is at height 4, then 2, then 0.
        var zfix = (ymax-1) * 2f



        // Falls back to sky1 when the numbered sky texture is missing. The sky has a zero-radius
        // shape and mass 0, goes only into ambientobjs and is never added to the physics world.
        if (gameAssets.get("sky$idxSky") == null) idxSky = 1
        var skyModel = gameAssets.get("sky") as Model
        val sphereShape = btSphereShape(0f)
        val skyOc = GameObject.Constructor(skyModel, "", sphereShape, 0f)
        val skyInst = skyOc.construct()
        if (null != skyInst) {
            skyInst.transform.trn(goalPos)
            ambientobjs.add(skyInst)
            skyObj = skyInst
            val sky = TextureAttribute.createDiffuse(gameAssets.get("sky$idxSky") as Texture)
            for (mt in skyInst.materials) {
                mt.clear()
                mt.set(sky)
            }
        }

        var yo = 0
        // yo counts rows within the current layer; it restarts after each blank line, which also
        // lowers zfix by 2. Each row splits on whitespace into up to three strings matched by
        // column: tiles, items and heights.
        for (mrow in map) {
            if (0 >= mrow.length) {
                if (0 < yo) {
                    zfix += -2f
                    yo = 0
                }
                continue
            }
            val layers = Regex("\\s+").split(mrow, 0)
            if (0 < layers.size) {
                val xl = layers[0].length * blockSize
                // for x in map (horizontally)
                for (lx in 0 until layers[0].length) {
                    // Centres the row on x and the layer on z. A 4-wide row gives x -2, -1, 0 and
                    // 1, and with xfix 6 the rows run from z -3 to 2.
                    val xo = (xl / 2f) - xl + (lx * blockSize)
                    val zo = (xfix / 2f) - xfix + (yo * blockSize)

                    var yOff = 0f
                    // get if we have yOff value
                    if ((2 < layers.size) && (lx < layers[2].length)) {
                        // Height codes: digits and capitals raise the cell by 0.2 per step ('5'
                        // gives 1.0, 'C' gives 0.4), and lowercase lowers it ('c' gives -0.4). Any
                        // other character gives 0.
                        val heightChar = layers[2][lx]
                        yOff = if ((heightChar >= '0') && (heightChar <= '9')) {
                            (heightChar - '0') * 0.2f
                        } else if ((heightChar >= 'A') && (heightChar <= 'Z')) {
                            (heightChar - 'A') * 0.2f
                        } else if ((heightChar >= 'a') && (heightChar <= 'z')) {
                            (heightChar - 'a') * -0.2f
                        } else 0f
                    }

                    if ((1 < layers.size) && (lx < layers[1].length)) {
                        // check extra items
                        val item = layers[1][lx]
                        // Items are placed at the cell's surface height, while tiles are centred
                        // one blockSize lower.
                        if ('*' == item) {
                            playerStart = Vector3(xo, zfix + yOff, zo)
                        }
                        // The goal is kinematic and filtered on the player so the listener hears
                        // about it; starColor, when set, recolours every material.
                        if ('@' == item) {
                            goalPos = Vector3(xo, zfix + yOff, zo)
                            val goalShape = btSphereShape(0.5f)
                            val goalOc = GameObject.Constructor(gameAssets.get("goal") as Model, "", goalShape, 0f)
                            val goalInst = goalOc.construct()
                            if (null != goalInst) {
                                // The kinematic flag lets logic rotate it in place by writing
                                // world transforms.
                                goalInst.body.collisionFlags = goalInst.body.collisionFlags or btCollisionObject.CollisionFlags.CF_KINEMATIC_OBJECT
                                goalInst.transform.trn(goalPos)
                                goalInst.body.setWorldTransform(goalInst.transform)
                                goalInst.body.setUserValue(GOAL_FLAG)
                                goalInst.body.contactCallbackFlag = GOAL_FLAG
                                goalInst.body.contactCallbackFilter = PLAYER_FLAG
                                goalInst.body.activationState = Collision.DISABLE_DEACTIVATION
                                instances.add(goalInst)
                                dynamicsWorld.addRigidBody(goalInst.body)
                                goalObj = goalInst
                                if (0 < starColor.length) {
                                    val stc = html2col(starColor)
                                    if (null != stc) {
                                        val mat : Material = Material(ColorAttribute.createDiffuse(stc))
                                        for (mt in goalInst.materials) {
                                            mt.clear()
                                            mt.set(mat)
                                        }
                                    }
                                }
                            }
                        }
                        if ('+' == item) {
                            // Coins hang 0.25 below the surface. The low 16 bits of userValue hold
                            // the coin's index in coins, which the listener uses to find it.
                            val pos = Vector3(xo, zfix + yOff - 0.25f, zo)
                            val coinShape = btSphereShape(0.15f)
                            val coinOc = GameObject.Constructor(gameAssets.get("coin") as Model, "", coinShape, 0f)
                            val coinInst = coinOc.construct()
                            if (null != coinInst) {
                                coinInst.body.collisionFlags = 0
                                coinInst.transform.trn(pos)
                                coinInst.body.setWorldTransform(coinInst.transform)
                                coinInst.body.setUserValue(COIN_FLAG or (coins.size and MASK_VAL))
                                coinInst.body.contactCallbackFlag = COIN_FLAG
                                coinInst.body.contactCallbackFilter = PLAYER_FLAG
                                instances.add(coinInst)
                                coins.add(coinInst)
                                dynamicsWorld.addRigidBody(coinInst.body)
                                if (0 < coinColor.length) {
                                    val stc = html2col(coinColor)
                                    if (null != stc) {
                                        val mat : Material = Material(ColorAttribute.createDiffuse(stc))
                                        for (mt in coinInst.materials) {
                                            mt.clear()
                                            mt.set(mat)
                                        }
                                    }
                                }
                            }
                        }
                        if (('<' == item) || ('>' == item)) {
                            // '<' spins one way and '>' the other, at 500 degrees per second times
                            // spinnerSpeed. They carry no flags, so they act on the ball only by
                            // pushing it.
                            val spinInst = constructors["capsule"]?.construct()
                            if (null != spinInst) {
                                spinInst.body.collisionFlags = spinInst.body.collisionFlags or btCollisionObject.CollisionFlags.CF_KINEMATIC_OBJECT
                                spinInst.transform.trn(xo, zfix + yOff - 0.5f, zo)
                                spinInst.body.setWorldTransform(spinInst.transform)
                                spinInst.body.setUserValue(0)
                                spinInst.body.contactCallbackFlag = 0
                                spinInst.body.contactCallbackFilter = 0
                                spinInst.body.activationState = Collision.DISABLE_DEACTIVATION
                                instances.add(spinInst)
                                dynamicsWorld.addRigidBody(spinInst.body)
                                if ('<' == item) spinInst.spin = -500f else spinInst.spin = 500f
                                spinners.add(spinInst)
                            }
                        }
                        // Capitals A to J in the item layer add a waypoint at surface height to
                        // the raft of that letter, creating the raft on first sight. The same
                        // letters in the tile layer add waypoints one block lower into the same
                        // Raft.
                        if (('A' <= item) && ('J' >= item)) {
                            val key = "$item"
                            val pos = Vector3(xo, zfix + yOff, zo)
                            if (!rafts.containsKey(key)) {
                                val raftInst = constructors["raft"]?.construct()
                                if (null != raftInst) {
                                    raftInst.body.collisionFlags = raftInst.body.collisionFlags or btCollisionObject.CollisionFlags.CF_KINEMATIC_OBJECT
                                    raftInst.transform.trn(pos)
                                    raftInst.body.setWorldTransform(raftInst.transform)
                                    raftInst.body.userValue = GROUND_FLAG
                                    raftInst.body.contactCallbackFlag = GROUND_FLAG
                                    raftInst.body.contactCallbackFilter = 0
                                    raftInst.body.activationState = Collision.DISABLE_DEACTIVATION
                                    instances.add(raftInst)
                                    dynamicsWorld.addRigidBody(raftInst.body)
                                    // Raft receives the inverse of raftSpeed: 2 gives 0.5, and 0
                                    // or less gives 1.
                                    val speed = if (0f < raftSpeed) (1f / raftSpeed) else 1f
                                    rafts[key] = Raft(raftInst, speed)
                                }
                            }
                            rafts[key]?.pts?.add(pos)
                        }
                        // 'k' to 'o' place keys of groups 0 to 4, coloured from colorMats with the
                        // group packed into userValue. Several keys may share a group, and taking
                        // one takes them all.
                        if (('k' <= item) && ('o' >= item)) {
                            val idx = item - 'k'
                            val pos = Vector3(xo, zfix + yOff, zo)
                            val kshape = btSphereShape(0.25f)
                            val kOc = GameObject.Constructor(gameAssets.get("key") as Model, "", kshape, 0f)
                            val key = kOc.construct()
                            if (null != key) {
                                key.body.collisionFlags = 0
                                key.transform.trn(pos)
                                key.body.setWorldTransform(key.transform)
                                key.body.userValue = KEY_FLAG or (MASK_VAL and idx)
                                key.body.contactCallbackFlag = KEY_FLAG
                                key.body.contactCallbackFilter = PLAYER_FLAG
                                instances.add(key)
                                if (!keydoors.containsKey(idx)) keydoors[idx] = KeyDoor()
                                keydoors.get(idx)?.keys?.add(key)
                                dynamicsWorld.addRigidBody(key.body)
                                for (mt in key.materials) {
                                    mt.clear()
                                    mt.set(colorMats[idx])
                                }
                            }
                        }
                        // 'K' to 'O' in the item layer place a group's door markers. Their
                        // userValue is 0, so the listener ignores contact with them, and they
                        // vanish when the key is taken.
                        if (('K' <= item) && ('O' >= item)) {
                            val idx = item - 'K'
                            val pos = Vector3(xo, zfix + yOff, zo)
                            val dshape = btSphereShape(0.75f)
                            val mdoor = gameAssets.get("door") as Model
                            val dOc = GameObject.Constructor(mdoor, "", dshape, 0f)

                            // make keydoor
                            val door = dOc.construct()
                            if (null != door) {
                                door.body.collisionFlags = 0
                                door.transform.trn(pos)
                                door.body.setWorldTransform(door.transform)
                                door.body.userValue = 0
                                door.body.contactCallbackFlag = 0
                                door.body.contactCallbackFilter = PLAYER_FLAG
                                instances.add(door)
                                if (!keydoors.containsKey(idx)) keydoors[idx] = KeyDoor()
                                keydoors.get(idx)?.doors?.add(door)
                                dynamicsWorld.addRigidBody(door.body)

                                for (mt in door.materials) {
                                    mt.clear()
                                    mt.set(colorMats[idx])
                                }
                            }
                        }
                    }

                    // ground blocks
                    if (('0' <= mrow[lx]) && ('9' >= mrow[lx])) {
                        // A digit picks ground0 to ground9, which is the matching cell of tile
                        // texture row 0.
                        val idxTile = mrow[lx] - '0'
                        val groundInst = constructors["ground$idxTile"]?.construct()
                        if (null != groundInst) {
                                groundInst.body.collisionFlags = groundInst.body.collisionFlags or btCollisionObject.CollisionFlags.CF_KINEMATIC_OBJECT
                                groundInst.transform.trn(xo, zfix + yOff - blockSize, zo)
                                groundInst.body.setWorldTransform(groundInst.transform)
                                groundInst.body.userValue = GROUND_FLAG
                                groundInst.body.contactCallbackFlag = GROUND_FLAG
                                groundInst.body.contactCallbackFilter = 0
                                groundInst.body.activationState = Collision.DISABLE_DEACTIVATION
                                instances.add(groundInst)
                                dynamicsWorld.addRigidBody(groundInst.body)
                        }
                    }
                    // droppers
                    if (('a' <= mrow[lx]) && ('j' >= mrow[lx])) {
                        // 'a' to 'j' are ground textures 0 to 9 that drop after contact. Each
                        // copies the header's drop settings and packs its index in droppers into
                        // userValue.
                        val idxTile = mrow[lx] - 'a'
                        val groundInst = constructors["ground$idxTile"]?.construct()
                        if (null != groundInst) {
                                groundInst.body.collisionFlags = groundInst.body.collisionFlags or btCollisionObject.CollisionFlags.CF_KINEMATIC_OBJECT
                                groundInst.transform.trn(xo, zfix + yOff - blockSize, zo)
                                groundInst.body.setWorldTransform(groundInst.transform)
                                groundInst.body.userValue = DROP_FLAG or (MASK_VAL and droppers.size)
                                groundInst.body.contactCallbackFlag = DROP_FLAG
                                groundInst.body.contactCallbackFilter = PLAYER_FLAG
                                groundInst.body.activationState = Collision.DISABLE_DEACTIVATION
                                groundInst.dropDist = dropDist
                                groundInst.dropDelay = dropDelay
                                groundInst.dropSpeed = dropSpeed
                                instances.add(groundInst)
                                droppers.add(groundInst)
                                dynamicsWorld.addRigidBody(groundInst.body)
                        }
                    }
                    // rafts
                    if (('A' <= mrow[lx]) && ('J' >= mrow[lx])) {
                        // Points from this layer and the item layer go to one Raft per letter,
                        // interleaved in map reading order.
                        val key = "${mrow[lx]}"
                        val pos = Vector3(xo, zfix + yOff - blockSize, zo)
                        if (!rafts.containsKey(key)) {
                            val raftInst = constructors["raft"]?.construct()
                            if (null != raftInst) {
                                raftInst.body.collisionFlags = raftInst.body.collisionFlags or btCollisionObject.CollisionFlags.CF_KINEMATIC_OBJECT
                                raftInst.transform.trn(pos)
                                raftInst.body.setWorldTransform(raftInst.transform)
                                raftInst.body.userValue = GROUND_FLAG
                                raftInst.body.contactCallbackFlag = GROUND_FLAG
                                raftInst.body.contactCallbackFilter = 0
                                raftInst.body.activationState = Collision.DISABLE_DEACTIVATION
                                instances.add(raftInst)
                                dynamicsWorld.addRigidBody(raftInst.body)
                                val speed = if (0f < raftSpeed) (1f / raftSpeed) else 1f
                                rafts[key] = Raft(raftInst, speed)
                            }
                        }
                        rafts[key]?.pts?.add(pos)
                    }
                    // key-anchored door blocks, parked below the level until their key is found
                    if (('K' <= mrow[lx]) && ('O' >= mrow[lx])) {
                        val idx = mrow[lx] - 'K'
                        val pos = Vector3(xo, (yOff+zfix) - blockSize, zo)

                        val block = constructors["keydoor"]?.construct()
                        if (null != block) {
                            if (!keydoors.containsKey(idx)) keydoors[idx] = KeyDoor()
                            // moveTo keeps the visible spot. blc is the group's block count before
                            // this block is added, so the first block waits at -10 and the second
                            // at -20. Blocks stay out of instances and the world until the
                            // listener adds them.
                            block.moveTo = Vector3(pos)
                            val blc = keydoors.get(idx)?.blocks?.size ?: 1
                            pos.y = (blc + 1) * -10f
                            block.body.collisionFlags = block.body.collisionFlags or btCollisionObject.CollisionFlags.CF_KINEMATIC_OBJECT
                            block.transform.trn(pos)
                            block.body.setWorldTransform(block.transform)
                            block.body.userValue = GROUND_FLAG
                            block.body.contactCallbackFlag = GROUND_FLAG
                            block.body.contactCallbackFilter = 0
                            block.body.activationState = Collision.DISABLE_DEACTIVATION
                            keydoors.get(idx)?.blocks?.add(block)
                            for (mt in block.materials) {
                                mt.clear()
                                mt.set(colorMats[idx])
                            }
                        }
                    }
                }
                yo++
            }
        }

        // Spawns the ball now that the map has set playerStart.
        resetPlayer()

        if (bkgMusic) sndBkg.play()

    } // loadMap()

    /**
     * Records a finished level in the "progress" preference as JSON keyed by project, then by
     * level number. Finishing level 3 of project1 stores {"project1":{"3":true}}, merged with
     * earlier entries. Stored data that fails to parse, or a project entry that is not a map,
     * starts from an empty map.
     */
    private fun levelDefeated(level: Int) {
        var dat: MutableMap<String, Any> = mutableMapOf()
        try {
            val mapType = object : TypeToken<MutableMap<String, Any>>() {}.type
            dat = Gson().fromJson(settings.getString("progress", "{}"), mapType)
        } catch (e: Exception) {
            dat = mutableMapOf()
        }
        var projectLevels: MutableMap<String, Any> = mutableMapOf()
        try {
            projectLevels = dat[project] as MutableMap<String, Any>
        } catch (e : Exception) {
        }
        projectLevels[level.toString()] = true
        dat[project] = projectLevels
        settings.putString("progress", Gson().toJson(dat))
        settings.flush()
    }

    /**
     * Fetches level text from C.mapServer. A JSON request for the file.load command, naming user,
     * project and level, is URL-encoded into the req query parameter, and the string at r.data in
     * the reply is returned. The read blocks until the whole reply arrives. Any failure, including
     * a missing field, is logged and yields an empty string, which loadMap treats as no level.
     */
    private fun getLevel(level: Int) : String {
        var resultLevel = ""
        if (C.DEV) Gdx.app.log(C.APPNAME, "getLevel() : $username, $project, $level")
        try {
            val oHash = mapOf("cmd" to "file.load",
                    "p" to mapOf("secret" to "YOUR_SECRET",
                                     "user" to username,
                                     "project" to project,
                                     "level" to level.toString()
                        )
                    )
            val oGson = Gson()
            val oGsonStr = oGson.toJson(oHash)
            val myHTTP: String = C.mapServer + "/cmd?req=" + URLEncoder.encode(oGsonStr)

            val oURL = URL(myHTTP)
            val reply = oURL.openStream().bufferedReader().use { it.readText() }

            val typeOBJ = object : TypeToken<java.util.HashMap<String, Any>>() {}.type
            val oObj = oGson.fromJson<Map<String, Any>>(reply, typeOBJ)
            val oGsonData = oObj.get("r") as Map<String, Any>
            resultLevel = oGsonData.get("data") as String
        } catch (e: Exception) {
            Gdx.app.log(C.APPNAME, "Exception: $e")
        }
        return resultLevel
    }


}
