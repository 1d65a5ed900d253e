/*
 * Carries the full OrderDTO type so Gson can deserialize order JSON into it.
 */
package com.it.postman.ui

import com.google.gson.reflect.TypeToken
import com.it.postman.dto.OrderDTO

class OrderDetailsTypeToken : TypeToken<OrderDTO>()
