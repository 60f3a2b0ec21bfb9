/*
 * Shows the main menu: a splash image for the first second, then a stage with a project list, a
 * username field unless C.LOCAL is set, music and sound toggles, a logo button that opens an about
 * image, and a grid of level buttons. Initialize must run first; it reads preferences and saved
 * progress, builds the tables and wires the listeners. Render then drives handleInput and draw
 * each frame. Project names and level counts come from fixed local data or from a server through
 * makeRequest, and a delayed reload keyed on lastUserTimeout refreshes them after startup or after
 * a username edit. Choosing a level hands username, project and level to setScreen for the "game"
 * screen.
 */
package com.zalnomex.amazeball

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20.GL_COLOR_BUFFER_BIT
import com.badlogic.gdx.graphics.GL20.GL_DEPTH_BUFFER_BIT
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.List
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Array
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.URL
import java.net.URLEncoder
import kotlin.math.min

class MenuScreen : ScreenTemplate() {
    private var opts = mapOf< String, Any>()
    private lateinit var settings: Preferences

    private lateinit var batchSprite: SpriteBatch
    private lateinit var imgSky: Texture
    private lateinit var imgLoading: Texture
    private lateinit var imgAbout: Texture
    private lateinit var imgLogo: Texture
    private lateinit var atlas: TextureAtlas
    private lateinit var skin: Skin
    private lateinit var fontAbout: BitmapFont
    private lateinit var fontLayout: GlyphLayout
    private lateinit var stage: Stage
    private lateinit var mainTable: Table
    private lateinit var contentTable: Table

    private lateinit var projectList: List<String>
    private lateinit var txtUsername: TextField
    private var contentWidth = 0f
    private var bkgMusic = true;
    private var sndEffects = true;

    /**
     * Saved completion state parsed from the "progress" preference: project name to a map of level
     * number strings to Boolean.
     */
    private var progress : Map<String, Any?> = mapOf()

    private var screenw = 0f
    private var screenh = 0f
    private var delta = 0f
    private var clock = 0f

    private var showAbout = false

    /**
     * Clock time after which handleInput reloads projects and levels; 0 means no reload is
     * pending.
     */
    private var lastUserTimeout = 0f
    private var project = ""
    private var username = "player"
    /**
     * Set above 0 once a level button is pressed; draw then shows the loading image and Resize
     * stops updating the stage viewport.
     */
    private var loadLevel = 0
    private var loadDelay = 0

    private var sndBkg: Music? = null

    private var splashDelay = 0f
    private lateinit var imgSplash: Texture

    override fun Resize(width: Int, height: Int) {
        screenw = width.toFloat()
        screenh = height.toFloat()
        // Once a level is being loaded the stage is no longer resized.
        if (loadLevel <= 0) {
            stage.viewport.update(width, height, true)
        }
    }

    override fun Initialize(x_settings: Preferences, x_opts: Map<String, Any>?) {
        screenw = Gdx.graphics.width.toFloat()
        screenh = Gdx.graphics.height.toFloat()
        settings = x_settings
        opts = x_opts ?: mutableMapOf()

        username = settings.getString("username", username)
        project = settings.getString("project", "")

        bkgMusic = settings.getBoolean("bkg-music", true)
        sndEffects = settings.getBoolean("snd-effects", true)

        // Unparseable or missing JSON leaves progress empty, so every level counts as not
        // complete.
        try {
            var type = object : TypeToken<Map<String, Any>>() {}.type
            var gson = Gson()
            progress = gson.fromJson<Map<String, Any?>>(
                settings.getString("progress", "{}"),
                type
            )
        } catch( e : Exception ) {
            progress = mapOf()
        }

        batchSprite = SpriteBatch()

        imgAbout = Texture(Gdx.files.internal("images/about.png"),true)
        imgAbout.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Nearest)

        imgSky = Texture("images/background.jpg")
        imgLoading = Texture("images/background.jpg")
        imgSplash = Texture("images/splash.jpg")
        // Render shows the splash until clock passes this many seconds.
        splashDelay = 1f

        stage = Stage()
        // The stage receives input; the about overlay clears this and handleInput restores it.
        Gdx.input.inputProcessor = stage
        atlas = TextureAtlas("ui/glassy2/glassy-ui.atlas")
        skin = Skin(Gdx.files.internal("ui/glassy2/glassy-ui.json"))
        skin.addRegions(atlas)

        // Create Tables
        val padding = (screenw / 32).toInt().toFloat()
        val leftWidth = (screenw / 2.5f).toInt().toFloat()
        // Worked example for a 1280 wide screen: padding = 40, leftWidth = 512, contentWidth = 768
        // - 40 = 728.
        contentWidth = (screenw - leftWidth).toInt() - padding

        mainTable = Table()
        mainTable.originX = 0f
        mainTable.originY = 0f
        mainTable.x = 0f
        mainTable.y = 0f
        mainTable.width = screenw
        mainTable.height = screenh
        mainTable.defaults().pad(padding / 2)

        // sidebar table
        val rightTable = Table()
        mainTable.add(rightTable).size(leftWidth - padding, screenh)

        // right hand side content table
        contentTable = Table()
        mainTable.add(contentTable).size(contentWidth, screenh)

        stage.addActor(mainTable)

        // UI variables
        val lblSize = 80f
        val headerSize = 30f
        val btnSize = 60f
        val playerW = leftWidth - padding

        if( !C.LOCAL ) {
            txtUsername = TextField(username, skin)
            txtUsername.setMessageText("Username")
            txtUsername.setAlignment(Align.center)
            txtUsername.addListener(
                object : ChangeListener() {
                    override fun changed(event: ChangeEvent, actor: Actor) {
                        // Each edit pushes the reload two seconds past the current clock, so
                        // typing triggers one server call after the user pauses.
                        lastUserTimeout = clock + 2
                        // The old projects and levels are cleared right away so stale entries for
                        // the previous name are not shown.
                        projectList.setItems(Array<String>())
                        contentTable.clearChildren()
                        contentTable.add(Label("Loading...",skin))
                    }
                })

            rightTable.add(txtUsername).width(playerW).height(btnSize + headerSize).pad(0f,0f,10f,0f)
            rightTable.row()
        }

        projectList = List<String>(skin)
        projectList.setItems(Array<String>())
        projectList.getSelection().setMultiple(false)
        projectList.getSelection().setRequired(false)
        projectList.getSelection().setToggle(false)
        projectList.style.selection.setTopHeight(headerSize)
        projectList.style.selection.setBottomHeight(headerSize)
        projectList.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                val selected = projectList.selected
                if( selected != null && selected.length > 0 ) {
                    // List entries carry a leading space, so the name is trimmed before it is
                    // stored and used as the progress key.
                    project = selected.trim()
                    settings.putString("project", project)
                    settings.flush()
                }
                updateLevels()
            }
        })
        // Schedules the first project load for when the clock passes one second, which is also
        // when the splash ends.
        lastUserTimeout = 1f


        // Add scroll pane
        val scrollPane = ScrollPane(projectList, skin)
        scrollPane.setScrollingDisabled(true, false)


        // The list height leaves room for the other sidebar widgets, and for the username field
        // when it exists: at 720 high that is 320, or 420 when C.LOCAL is set.
        rightTable.add(scrollPane).size(playerW, screenh - 150f - (if( !C.LOCAL ) 250f else 150f))
        rightTable.row()


        // Checkboxes
        val cbBkgMusic = CheckBox(" Music", skin)
        cbBkgMusic.setChecked(bkgMusic)
        cbBkgMusic.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                bkgMusic = cbBkgMusic.isChecked
                settings.putBoolean("bkg-music", bkgMusic)
                settings.flush()

            }
        })
        cbBkgMusic.left()
        rightTable.add(cbBkgMusic).width(playerW).height(lblSize).pad(10f).left()
        rightTable.row()

        val cbSndEffects = CheckBox(" Sound FX", skin)
        cbSndEffects.setChecked(sndEffects)
        cbSndEffects.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                sndEffects = cbSndEffects.isChecked
                settings.putBoolean("snd-effects", sndEffects)
                settings.flush()
            }
        })
        cbSndEffects.left()
        rightTable.add(cbSndEffects).width(playerW).height(lblSize).pad(10f)
        rightTable.row()


        // Add about dialog
        imgLogo = Texture("images/logo.png")
        val aboutImg = TextureRegionDrawable(imgLogo)
        val aboutButton = ImageButton(aboutImg, aboutImg)
        aboutButton.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                // Presses during the first three seconds of clock time are ignored.
                if( 3.0f < clock ) {
                    showAbout = true
                    // Removing the input processor keeps touches from reaching stage widgets while
                    // the about image is shown; handleInput closes it on the next touch.
                    Gdx.input.inputProcessor = null
                }
            }
        })
        rightTable.add(aboutButton).width(playerW / 1.5f).height(btnSize).pad(10f)

        // Show loading
        contentTable.add(Label("Loading...", skin))

    }

    /**
     * Rebuilds the content table for the selected project: a "No Levels" label when the count is 0
     * or nothing is selected, otherwise a scrolling grid of numbered level buttons styled by saved
     * progress.
     */
    fun updateLevels() {
        val selected = projectList.selected
        // The count comes from the trimmed selection, but progress is looked up under the project
        // field, which the list listener keeps in step with the selection.
        val num = if (selected != null && selected.length > 0) {
            val proj = selected.trim()
            if (C.LOCAL) getLocalLevels(proj) else getRemoteLevels(
                username,
                proj
            )
        } else {
            0
        }

        // Create levels list
        contentTable.clearChildren()
        if( num <= 0 ) {
            val noLit = Label("No Levels", skin)
            contentTable.add(noLit)
        } else {
            var projectProgress : Map<String, Any?> = mapOf()
            try {
                // progress maps a project name to a map of level number strings to Boolean. A
                // missing or wrongly typed entry leaves projectProgress empty, so every level
                // counts as not complete.
                projectProgress = progress.get(project) as Map<String, Any?>
            } catch(e: Exception){}

            // Create table
            val levTab = Table()

            // Only this many unbeaten levels are playable
            var unlocked = 2

            for (i in 1..num) {
                // A missing key or a non Boolean value counts as not complete.
                val complete = try {
                    if( projectProgress.contains(i.toString()) ) {
                        projectProgress.get(i.toString()) as Boolean
                    } else {
                        false
                    }
                } catch (e: Exception) {
                    false
                }

                // The post-decrement checks the count before lowering it, so exactly the first two
                // uncompleted levels are unlocked.
                val stl = if (complete) "defeated" else (if (unlocked-- > 0) "undefeated" else "disabled")

                // Add button
                val button = TextButton(i.toString(), skin, stl)
                // Disabled buttons get no listener and do nothing when pressed, except when C.DEV
                // is true.
                if( C.DEV || stl != "disabled" ) {
                    button.addListener(
                        object : ChangeListener() {
                            override fun changed(event: ChangeEvent, actor: Actor) {
                                loadLevel = i
                                loadDelay = 3
                                Gdx.app.log(C.APPNAME, "Loading level : $loadLevel")

                                // Set params
                                val params: MutableMap<String, Any> = mutableMapOf()
                                params["username"] = username
                                params["project"] = project
                                params["level"] = loadLevel

                                // The params map carries the level number as an Int and the
                                // trimmed project name.
                                setScreen?.invoke("game", params)
                            }
                        })
                }

                button.label.color = Color.WHITE
                val levelButtonWidth = contentWidth / 6f
                levTab.add(button).size(levelButtonWidth).pad(10f)

                // Starts a new row after every fifth button, so the grid is five columns wide and
                // each button is a sixth of contentWidth.
                if (i % 5 == 0) {
                    levTab.row()
                }
            }


            // Add to content table
            val levScrollPane = ScrollPane(levTab, skin)
            levScrollPane.setScrollingDisabled(true, false)
            contentTable.add(levScrollPane).size(contentWidth - 10f, screenh)

            // Layout is forced now so the scroll pane has its sizes before the next draw.
            levTab.layout()
            contentTable.layout()
        }
    }

    override fun Destroy() {
        stage.dispose()
        skin.dispose()
        atlas.dispose()
        batchSprite.dispose()
        for (img in listOf(imgSky, imgLoading, imgAbout, imgLogo, imgSplash)) img.dispose()
    }

    override fun Render() {
        screenw = Gdx.graphics.width.toFloat()
        screenh = Gdx.graphics.height.toFloat()
        // Capping delta at 1/30 second keeps a long frame from jumping the clock, which times the
        // splash, the about delay and the reload.
        delta = min(1 / 30f,Gdx.graphics.deltaTime)
        clock += delta

        // During the splash no input, stage updates or project loads run.
        if( splashDelay > clock ) {
            Gdx.gl.glClear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT)

            batchSprite.begin()
            batchSprite.draw(imgSplash,0f,0f,screenw,screenh)
            batchSprite.end()
        } else {
            handleInput()
            logic()
            draw()
        }
    }

    private fun buildModels() {

    }

    private fun handleInput() {
        // With the about image open, any touch closes it and gives input back to the stage.
        if( showAbout ) {
            if (Gdx.input.isTouched)
            {
                showAbout = false
                Gdx.input.inputProcessor = stage
            }
        } else {
            // Runs once each time lastUserTimeout passes, and resets it to 0 so the reload does
            // not repeat.
            if (lastUserTimeout != 0f && lastUserTimeout < clock) {
                lastUserTimeout = 0f
                if (!C.LOCAL) {
                    username = txtUsername.text
                }
                val pl = if (C.LOCAL) getLocalProjects() else getRemoteProjects(username)
                // Turns the returned Kotlin array into the Array type that List.setItems takes.
                val projects = Array(pl)
                projectList.setItems(projects)

                // Remember user selection?
                try {
                    if (project.length > 0) {
                        // Entries carry a leading space while project is stored trimmed, so the
                        // space is added back: project "Impossible" selects " Impossible". Setting
                        // the selection fires the list listener, which calls updateLevels.
                        projectList.selected = " $project"
                    }
                } catch (e: Exception) {
                }

                // select first option?
                if (projects.size > 0) {
                    // If the saved project is not in the new list, the first entry is chosen
                    // instead.
                    if (projectList.selectedIndex < 0) {
                        projectList.selectedIndex = 0
                    }
                }

                // Save settings
                if (!C.LOCAL) {
                    settings.putString("username", username)
                    settings.flush()
                }

                // Refreshes the level grid even when no selection change fired the list listener.
                updateLevels()
            }
        }
    }

    private fun logic() {

    }

    private fun draw() {
        Gdx.gl.glClear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT)

        batchSprite.begin()
        // While a level is loading the loading image replaces the sky background.
        if( loadLevel > 0 ) {
            batchSprite.draw(imgLoading,0f,0f,screenw,screenh)
        }
        else
        {
            batchSprite.draw(imgSky,0f,0f,screenw,screenh)
        }
        if( showAbout ) {
            batchSprite.draw(imgAbout, 0f, 0f, screenw, screenh)
        }
        batchSprite.end()

        // The stage is neither updated nor drawn while the about image covers the screen.
        if( !showAbout ) {
            stage.act(delta)
            stage.draw()
        }
    }

    /**
     * Sends req as URL-encoded JSON in the req query parameter of a GET to C.mapServer's /cmd path
     * and decodes the reply with EinfachJson. Any exception is logged and an empty map is
     * returned, so callers get no projects or 0 levels.
     */
    private fun makeRequest(req: Map<String, Any?>): Map<String, Any?> {
        try {
            val encoded = URLEncoder.encode(Gson().toJson(req))
            val reply =
                URL("${C.mapServer}/cmd?req=$encoded").openStream()
                    .bufferedReader().use { it.readText() }
            return EinfachJson().decode(reply) as Map<String, Any?>
        } catch (ex: Exception) {
            Gdx.app.log(C.APPNAME, "Exception: $ex")
        }

        return mapOf()
    }


    /**
     * Each name has a leading space to match the format of the server-built list.
     */
    private fun getLocalProjects(): kotlin.Array<String> {
        return arrayOf(" n00b Jungle", " Puzzle Me This", " Impossible")
    }

    /**
     * Counts the entries in the internal levels/<project> directory; project arrives trimmed, so
     * directory names have no leading space. Any failure gives 0.
     */
    private fun getLocalLevels(project: String): Int {
        return try {
            Gdx.files.internal("levels/$project").list().size
        } catch (ex: Exception) {
            0
        }
    }

    /**
     * Asks the server for the user's projects and reads the list at "r.list" in the reply; if that
     * value is not a list, the result is empty. Each entry's name gets a leading space to match
     * the local format.
     */
    private fun getRemoteProjects(username: String): kotlin.Array<String> {
        val req: Map<String, Any?> = mapOf(
            "cmd" to "project.list",
            "p" to mapOf(
                "secret" to "SECRET_PLACEHOLDER",
                "user" to username
            )
        )

        val res = makeRequest(req)
        var projs = arrayOf<String>()
        (EinfachJson().at(res, ".", "r.list") as? kotlin.collections.List<Any?> ?: listOf()).forEach {
            val item = it as Map<String, Any?>
            val projectName = item["name"] as String
            projs += " $projectName"
        }
        return projs
    }

    /**
     * The level count is the size of the list at "r.list" in the file.list reply, or 0 when that
     * value is not a list.
     */
    private fun getRemoteLevels(username: String, project: String): Int {
        val req: Map<String, Any?> = mapOf(
            "cmd" to "file.list",
            "p" to mapOf(
                "secret" to "SECRET_PLACEHOLDER",
                "user" to username,
                "project" to project
            )
        )

        val res = makeRequest(req)
        return (EinfachJson().at(res, ".", "r.list") as? kotlin.collections.List<Any?>)?.size ?: 0
    }


    private fun drawText(batch: SpriteBatch, text: String) {
        var yy = 0f
        for( s in text.split("\n") ) {
            if( s.length <= 0 ) {
                yy += 20f
                continue
            }

            var autoPos = 20f
            var lineNo = 0
            var bCenterH = false
            var bCenterV = false

            var str = s
            // Leading markers: ~ centers horizontally, ^ centers vertically, | skips a line
            val view = mapOf(
                '~' to 1,
                '^' to 2,
                '|' to 3
            )

            while( str.isNotEmpty() && view.getOrDefault(str[0],0) != 0 ) {
                when( view.getOrDefault(str[0],0) ) {
                    1 -> bCenterH = true
                    2 -> bCenterV = true
                    3 -> ++lineNo
                }
                str = str.substring(1)
            }

            fontLayout.setText(fontAbout, str)
            if( bCenterH ) { autoPos = (screenw/2f) - (fontLayout.width/2f) }
            if( bCenterV ) { yy = (screenh/2f) - (fontLayout.height/2f) }

            if( lineNo > 0 ) { yy += lineNo.toFloat() * (fontLayout.height*2f) }
            fontAbout.draw(batch,str,autoPos,screenh-10f-yy)
            yy += fontLayout.height*2.0f
        }
    }
}
