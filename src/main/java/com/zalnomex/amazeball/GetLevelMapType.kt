package com.zalnomex.amazeball

import com.google.gson.reflect.TypeToken

// Gson type token for decoding a level map
class GetLevelMapType : TypeToken<Map<String, Any>>()
