/*
 * Holds the preference key shared by the activity and DoNotSellMyDataUtils.
 */
@file:JvmName("DoNotSellMyDataActivityKt")

package com.prireria.ui.doNotSellMyData

val IS_DO_NOT_SELL_MY_DATA_KEY = "IS_NEED_TO_SELL_MY_DATA_KEY"
