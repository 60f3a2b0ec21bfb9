/*
 * Runs the libGDX lifecycle through one active screen at a time: create loads the preferences and
 * opens the menu, while render and resize are passed on to whichever screen is current.
 */
package com.zalnomex.amazeball

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import ktx.app.KtxApplicationAdapter

class AmazeBallGame(x_opts: Map<String,Any>?=null) : KtxApplicationAdapter {
    private val APPNAME = C.APPNAME
    /**
     * Options build up across screen switches; keys passed later overwrite earlier ones, but none
     * are ever removed.
     */
    private var opts=x_opts ?: linkedMapOf()
    private lateinit var settings : Preferences

    private var activeScreen: ScreenTemplate?=null
    internal fun setScreen(screen:String, x_opts: Map<String,Any>?){
        activeScreen?.Destroy()
        // "game" opens the game and "newmenu" the second menu; any other name opens the menu.
        activeScreen=(if (screen=="game") GameScreen() else if (screen=="newmenu") NewMenuScreen() else MenuScreen())
        if (x_opts != null) opts += x_opts
        // Lets the screen ask for the next switch itself, which calls back into this method.
        activeScreen?.setScreen = { newScreen, newOpts -> setScreen(newScreen, newOpts) }
        activeScreen?.Initialize(settings, opts);
    }

    override fun create() {
        Gdx.app.logLevel=Application.LOG_DEBUG
        settings = Gdx.app.getPreferences("AmazeBall-Settings")
        setScreen("menu", null);
    }
    override fun render() {
       activeScreen?.Render()
    
    }
    override fun resize(width: Int, height: Int) {
        activeScreen?.Resize(width, height)
    }

}
