package com.it.postman.ui

import com.google.gson.reflect.TypeToken
import com.it.postman.dto.BankInfoDTO

/**
 * The subclass keeps BankInfoDTO as a runtime type, so Gson can deserialise into it.
 */
class BankInfoTypeToken internal constructor() : TypeToken<BankInfoDTO>() {
    /* Leave this empty. It is needed as TypeToken does not have
       accessible constructor.*/
}
