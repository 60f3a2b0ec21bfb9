package com.zalnomex.amazeball

import com.google.gson.reflect.TypeToken

// Gson type token for decoding the defeated-level map
class LevelDefeatedMapType : TypeToken<Map<String, Any>>()
