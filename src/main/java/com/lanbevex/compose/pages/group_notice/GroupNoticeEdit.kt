/*
 * Shows a placeholder page for adding a group notice. It reads the "isEdit" string argument from
 * the current navigation back-stack entry and prints it, centred, in a full-size white column
 * inside a Scaffold with an empty top bar.
 */
package com.lanbevex.compose.pages.group_notice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lanbevex.compose.ui.common.BasePage
import com.lanbevex.compose.ui.theme.ThemeExtraColors

class GroupNoticeEdit : BasePage() {


    @Composable
    override fun PageContent() {
        val backStackEntry = navController.currentBackStackEntry
        // An absent key yields the empty-string default, but with no back-stack entry or no
        // arguments bundle isEdit is null, and the text then reads "null".
        val isEdit = backStackEntry?.arguments?.getString("isEdit","")
        Scaffold(
            topBar = {},
            content = { innerPadding ->
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .background(ThemeExtraColors.whiteColor)
                ){
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .fillMaxSize()
                    ){

                        Text(text="新增公告 isEdit: $isEdit")
                    }
                }
            }
        )
    }
}
