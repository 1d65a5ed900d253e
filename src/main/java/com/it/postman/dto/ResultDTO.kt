package com.it.postman.dto

class ResultDTO {

    var message: String = ""
    var statusCode: Int = -1
    /**
     * Defaults to 10 items per page unless the caller overrides it.
     */
    var pageSize: Int = 10
    var count: Int = 0
    /**
     * Untyped payload; callers must cast to the type they expect.
     */
    var data: Any? = null
    var list = ArrayList<Any>()
    var fileName: String = ""
    var content: String = ""
    var subList = ArrayList<Any>()

}
