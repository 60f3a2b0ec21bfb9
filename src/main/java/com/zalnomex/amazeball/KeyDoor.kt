package com.zalnomex.amazeball

// define our key/door combos
class KeyDoor {
    // whether this key/door combo is still active
    var active = true

    // lists of the things that are controlled by this key
    var keys    : MutableList<GameObject> = ArrayList()
    var doors   : MutableList<GameObject> = ArrayList()
    /**
     * Only references are kept; these objects are never disposed through this class.
     */
    var blocks  : MutableList<GameObject> = ArrayList()
}
