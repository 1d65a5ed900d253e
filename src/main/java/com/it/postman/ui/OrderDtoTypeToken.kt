/*
 * Subclass capturing OrderDTO as a Gson type for generic deserialization.
 */
package com.it.postman.ui

import com.google.gson.reflect.TypeToken
import com.it.postman.dto.OrderDTO

internal class OrderDtoTypeToken : TypeToken<OrderDTO>()
