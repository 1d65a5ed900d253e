/*
 * Captures UserDTO as a runtime type so Gson can deserialize JSON into it.
 */
package com.it.postman.chat

import com.google.gson.reflect.TypeToken
import com.it.postman.dto.UserDTO

internal class SingleChatTypeToken : TypeToken<UserDTO>()
