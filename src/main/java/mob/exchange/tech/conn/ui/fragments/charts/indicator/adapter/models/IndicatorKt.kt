/*
 * Stores a boolean in a Parcel as one byte, 1 or 0. On read, only 1 counts as true.
 */
@file:JvmName("IndicatorKt")

package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models

import android.os.Parcel

fun Parcel.readCustomBoolean() = readByte() == 1.toByte()

fun Parcel.writeCustomBoolean(flag: Boolean) = writeByte(if (flag) 1.toByte() else 0.toByte())

/**
 * These JvmNames keep the plain functions from clashing with the extensions, since both would
 * otherwise compile to the same static signature.
 */
@JvmName("readCustomBooleanOf")
fun readCustomBoolean(parcel: Parcel) = parcel.readCustomBoolean()

@JvmName("writeCustomBooleanOf")
fun writeCustomBoolean(parcel: Parcel, flag: Boolean) = parcel.writeCustomBoolean(flag)
