/*
 * Abstract Room database type that adds no members of its own to RoomDatabase.
 */
package com.cymera.chatwidget.data.local

import androidx.room.RoomDatabase

abstract class CymeraRoomDatabase : RoomDatabase()
