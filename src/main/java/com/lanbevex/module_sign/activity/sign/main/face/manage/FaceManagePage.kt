/*
 * Shows the loaded faces as images in a four-column grid, and tapping one raises a bottom popup
 * whose setting button asks the view model to delete that face. PageContent rebinds the view model
 * and its activity on each composition. showPopup builds the popup on first use and reuses it
 * after that. onPopupClick dismisses it and then acts on the pressed button. selectedFace links
 * the grid's click handler to the popup handler, so the popup always acts on the face tapped last.
 */
package com.lanbevex.module_sign.activity.sign.main.face.manage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.Button
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanbevex.compose.ComposeActivity
import com.lanbevex.compose.ui.common.BasePage
import com.lanbevex.yzn_pro.R
import com.eva.android.widget.ActivityNavigator

class FaceManagePage : BasePage() {

    private lateinit var mViewModel: FaceManageViewModel
    /**
     * Written by the grid's click handler before the popup opens and read when a popup button is
     * pressed; it is not cleared after a deletion.
     */
    private var selectedFace: ExamplePagedList.Face? = null
    /**
     * Null until the first tap, then kept for the life of the page.
     */
    private var popup: PopWindow? = null

    companion object {
        /**
         * The intent only names ComposeActivity as its target and carries no extras.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, ComposeActivity::class.java)
        }
    }

    @Composable
    override fun PageContent() {
        // The cast throws ClassCastException if the page is hosted by any other kind of context.
        val currentContext = context as ComposeActivity

        val viewModelFactory = FaceManageViewModelFactory(currentContext)
        // This runs on every recomposition, but viewModel() hands back the instance already stored
        // for this owner, so the factory only takes effect the first time. The activity is handed
        // over again, as a configuration change makes a new one while the view model stays.
        mViewModel = viewModel<FaceManageViewModel>(factory = viewModelFactory)
        mViewModel.composeActivity = currentContext
        val loadedFaces = mViewModel.loadedFaces

        Scaffold(topBar = {}) {
            Box(Modifier.fillMaxSize().padding(it)) {
                val columnCount = 4
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columnCount),
                    modifier = Modifier.fillMaxSize().padding(15.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp),
                    horizontalArrangement = Arrangement.spacedBy(15.dp),
                ) {
                    items(loadedFaces) {
                        val imageBitmap = it.bitmap

                        // A face with a null bitmap emits nothing in its cell, so it cannot be
                        // tapped or deleted from this page.
                        if (imageBitmap != null) {
                            Image(
                                modifier = Modifier.fillMaxSize().clickable {
                                    // The face is stored before showPopup runs, so the popup's
                                    // handler sees this face and not a previous one.
                                    selectedFace = it
                                    showPopup()
                                },
                                bitmap = imageBitmap,
                                contentDescription = "",
                                contentScale = ContentScale.Inside,
                            )
                        }
                    }
                }
            }
        }
    }

    private fun showPopup() {
        if (popup == null) {
            // One listener serves both popup buttons; onPopupClick tells them apart by view id.
            val listener = View.OnClickListener {
                onPopupClick(it)
            }
            popup = PopWindow(context as ComposeActivity,
                R.layout.face_manage_choice_dialog,
                R.id.sign_main_choice_dialog_pop_layout,
                listener)
        }
        // The popup is anchored to the window's decor view and placed at the bottom centre with
        // zero offsets.
        popup!!.showAtLocation((context as ComposeActivity).window.decorView,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            0,
            0)
    }

    private fun onPopupClick(view: View) {
        (this.popup as PopWindow).dismiss()
        when (view.id) {
            R.id.btn_sign_setting -> {
                // A selected face with no imageId only closes the popup and deletes nothing.
                if (this.selectedFace?.imageId != null) {
                    mViewModel.deleteFace(this.selectedFace!!.imageId!!)
                }
            }

            // Cancel does nothing beyond the dismissal above.
            R.id.sign_main_dialog_btn_cancel -> {}
        }
    }


    private class PopWindow(activity: Activity,
                            layoutId: Int,
                            contentViewId: Int,
                            listener: View.OnClickListener) :
        ActivityNavigator(activity, listener, layoutId, contentViewId) {
        private var settingButton: Button? = null
        private var cancelButton: Button? = null

        override fun initView(contentView: View?) {
            // contentView!! throws if the navigator passes a null view; both ids must exist in the
            // inflated layout.
            settingButton = contentView!!.findViewById(R.id.btn_sign_setting)
            cancelButton = contentView.findViewById(R.id.sign_main_dialog_btn_cancel)
            cancelButton!!.setOnClickListener(getListener())
            settingButton!!.setOnClickListener(clickListener)
        }
    }
}
