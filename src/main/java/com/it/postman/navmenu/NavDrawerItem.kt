package com.it.postman.navmenu

/** One row of the navigation drawer; navType is one of NavDrawerAdapter's view types. */
class NavDrawerItem {
    /**
     * -1 means no id was set; icon 0 is no drawable resource.
     */
    var id: Int = -1
    var navType: Int = NavDrawerAdapter.NAV_ITEM
    var title: String = ""
    var icon: Int = 0
    var count: Int = 0
}
