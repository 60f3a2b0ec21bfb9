/*
 * Menu screen driven by ScreenTemplate calls. Initialize loads the background and a single menu
 * button, and logs a best-effort EinfachJson decode of an atlas file. Render refreshes the window
 * size and advances a clamped clock, then handles input, runs logic and draws. Destroy disposes
 * the batch and both textures. Clicking the menu button opens a GetInputString prompt whose result
 * is only logged.
 */
package com.zalnomex.amazeball

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import kotlin.math.min

class NewMenuScreen : ScreenTemplate(){
    private lateinit var opts       : Map<String,Any>                       // setup options
    private var clock               = 0f                                    // total time running
    private var delta               = 0f                                    // delta time this frame
    private var screenw             = 0f                                    // window width (pixels)
    private var screenh             = 0f                                    // window height (pixels)
    private lateinit var settings   : Preferences                           // stored game settings
    private lateinit var buttons    : UiButtonSet                           // menu buttons
    private lateinit var batchSprite: SpriteBatch
    private lateinit var imgSky     : Texture
    private var inputListener       : GetInputString? = null


    override fun Resize(width: Int, height: Int) {
        screenw = width.toFloat()
        screenh = height.toFloat()
        Gdx.app.log(C.APPNAME, "Resize(): $width x $height")
    }

    override fun Initialize(x_settings:Preferences, x_opts:Map<String,Any>?)
    {
        screenw     = Gdx.graphics.width.toFloat()
        screenh     = Gdx.graphics.height.toFloat()

        settings    = x_settings
        opts        = x_opts ?: mutableMapOf()

        batchSprite = SpriteBatch()
        imgSky = Texture("ui/dark-metal.jpg")

        // buttons
        val bh      = screenw / 16f
        buttons = UiButtonSet("images/buttons.png",256,256)
        buttons.addButton ("menu"     ,  0,  1,20f,  screenh-bh-20f,bh,bh,1f)

        val jsonStr = Gdx.files.internal("ui/starsoldierui/star-soldier-ui.atlas").readString()
        Gdx.app.log(C.APPNAME,"MAP : ${jsonStr}")

        val edj = EinfachJson()
        // Decoded and logged only for inspection; the result is not stored.
        val json = edj.Decode(jsonStr, mutableMapOf("bestEffort" to true))
        Gdx.app.log(C.APPNAME,"OPTIONS : ${json[""]}")
    }

    override fun Render() {
        screenw = Gdx.graphics.width.toFloat()
        screenh = Gdx.graphics.height.toFloat()
        // Caps the step at 1/30 s, so a 0.2 s stall still advances the clock by only about 0.033
        // s.
        delta = min(1 / 30f, Gdx.graphics.deltaTime)
        clock += delta

        handleInput()
        logic()
        draw()
    }

    override fun Destroy() {
        batchSprite.dispose()
        imgSky.dispose()
        // The button sheet texture is reached through the button set and disposed here with the
        // others.
        buttons.getTexture().dispose()
    }

    private fun handleInput() {
        for (x in buttons.getClicks(clock)) {
            when (x) {
                "menu" -> {
                    Gdx.app.log(C.APPNAME, "Clicked menu button")
                    // Each click builds a new prompt, which takes over the input processor and
                    // keyboard until Enter or a touch ends it; the reference is kept only in
                    // inputListener.
                    inputListener = GetInputString {
                        ok:Boolean, s:String ->
                        if (ok)
                            Gdx.app.log(C.APPNAME, "String : $s")
                        else
                            Gdx.app.log(C.APPNAME, "Get Input canceled")
                    }

                }
            }
        }
    }

    private fun draw() {
        // Clears the screen, then draws the background stretched to the full window with the
        // buttons over it in one batch.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        batchSprite.begin()

        batchSprite.draw(imgSky, 0f, 0f, screenw, screenh)
        buttons.draw(batchSprite)


        batchSprite.end()
    }

    private fun logic() {

    }

}
