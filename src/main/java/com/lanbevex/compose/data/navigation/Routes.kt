/*
 * Declares the app's navigation destinations as Route values, each pairing a path pattern and
 * optional arguments with a lambda that builds its page.
 */
package com.lanbevex.compose.data.navigation

import androidx.navigation.navArgument
import com.lanbevex.compose.pages.group_notice.GroupNoticeDetail
import com.lanbevex.compose.pages.group_notice.GroupNoticeEdit
import com.lanbevex.compose.pages.group_notice.GroupNoticeListPage
import com.lanbevex.compose.pages.setting.SettingPage
import com.lanbevex.module_sign.activity.sign.main.face.manage.FaceManagePage
import com.lanbevex.module_sign.activity.sign.out.tuningLoc.TuningLocPage

/**
 * Page lambdas ignore their NavBackStackEntry and build a new page object each time they run; the
 * undeclared {id} defaults to string type.
 */
val routes: List<Route> = listOf(
    Route(
        path = "groupNoticeList",
        page = { GroupNoticeListPage().Screen() }
    ),
    Route(
        path = "groupNoticeDetail/{id}",
        page = { GroupNoticeDetail().Screen() }
    ),
    Route(
        path = "groupNoticeEdit?isEdit={isEdit}",
        arguments = listOf(
            navArgument("isEdit") {
                // Nullable lets a plain groupNoticeEdit path with no ?isEdit= still match, and
                // isEdit then arrives as null.
                nullable = true
            }
        ),
        page = { GroupNoticeEdit().Screen() }
    ),
    Route(
        path = "faceManagePage",
        page = { FaceManagePage().Screen() }
    ),
    Route(
        path = "tuningLocPage",
        page = { TuningLocPage().Screen() }
    ),
    Route(
        path = "settingPage",
        page = { SettingPage().Screen() }
    ),
)
