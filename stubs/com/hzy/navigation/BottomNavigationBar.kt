// Stand-in for the com.hzy navigation library, which Maven Central does not serve:
// a BottomNavigationView whose menu drives a ViewPager of fragments, and the pager the menu.
package com.hzy.navigation

import android.content.res.ColorStateList
import android.graphics.drawable.StateListDrawable
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView

class BottomNavigationBar {
    companion object {
        class Builder {
            private class MenuItem(val id: Int, val title: String, val checkedIcon: Int, val uncheckedIcon: Int)

            private lateinit var activity: FragmentActivity
            private lateinit var navigationView: BottomNavigationView
            private lateinit var viewPager: ViewPager
            private val items = ArrayList<MenuItem>()
            private val fragments = ArrayList<Fragment>()
            private var smoothScroll = true
            private var checkedColor = 0
            private var uncheckedColor = 0
            private var limit = 1

            fun with(activity: FragmentActivity) = apply { this.activity = activity }

            fun bottomNavigationView(view: BottomNavigationView) = apply { navigationView = view }

            fun viewpager(pager: ViewPager) = apply { viewPager = pager }

            fun addMenuItem(id: Int, title: String, checkedIcon: Int, uncheckedIcon: Int) =
                apply { items.add(MenuItem(id, title, checkedIcon, uncheckedIcon)) }

            fun notCanScroll(notCanScroll: Boolean) = apply { smoothScroll = !notCanScroll }

            fun setMenuItemTextColor(checked: Int, unchecked: Int) = apply {
                checkedColor = checked
                uncheckedColor = unchecked
            }

            fun addFragment(fragment: Fragment) = apply { fragments.add(fragment) }

            fun offScreenPageLimit(limit: Int) = apply { this.limit = limit }

            fun build() = apply {
                navigationView.itemIconTintList = null
                navigationView.itemTextColor = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(checkedColor, uncheckedColor)
                )
                items.forEachIndexed { i, item ->
                    navigationView.menu.add(0, item.id, i, item.title).icon = StateListDrawable().apply {
                        addState(intArrayOf(android.R.attr.state_checked), ContextCompat.getDrawable(activity, item.checkedIcon))
                        addState(intArrayOf(), ContextCompat.getDrawable(activity, item.uncheckedIcon))
                    }
                }
                viewPager.offscreenPageLimit = limit
                viewPager.adapter = object : FragmentPagerAdapter(activity.supportFragmentManager) {
                    override fun getItem(position: Int) = fragments[position]

                    override fun getCount() = fragments.size
                }
                navigationView.setOnNavigationItemSelectedListener { menuItem ->
                    viewPager.setCurrentItem(items.indexOfFirst { it.id == menuItem.itemId }, smoothScroll)
                    true
                }
                viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                    override fun onPageSelected(position: Int) {
                        navigationView.menu.getItem(position).isChecked = true
                    }
                })
            }

            fun setSelectedItem(position: Int) {
                navigationView.selectedItemId = items[position].id
            }
        }
    }
}
