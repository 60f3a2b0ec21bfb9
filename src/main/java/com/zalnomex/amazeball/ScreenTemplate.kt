package com.zalnomex.amazeball

import com.badlogic.gdx.Preferences

// each "screen" should extend this class
abstract class ScreenTemplate() {
    /**
     * This is null until assigned, so check it before switching screens.
     */
    var setScreen   : ((screen:String,opts:Map<String,Any>?) -> Unit)? = null

    /**
     * Options may be null, and each screen supplies its own default.
     */
    abstract fun Initialize(settings: Preferences, opts:Map<String,Any>?)      // set up our screen
    abstract fun Resize(width:Int,height:Int)                                   // on screen resize
    abstract fun Render()                                                       // every render iteration
    abstract fun Destroy()                                                      // on shutdown

}
