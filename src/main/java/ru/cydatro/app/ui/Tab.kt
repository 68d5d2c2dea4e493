/*
 * Lists eight navigation destinations, each pairing a Russian display title with a rounded
 * Material icon. Declaration order sets each entry's ordinal and the order that entries() returns.
 */
package ru.cydatro.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddLink
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Newspaper
import androidx.compose.material.icons.rounded.Public
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Both properties are set once per entry and are read-only vals. title is user-visible text, and
 * icon comes from Icons.Rounded.
 */
enum class Tab(val title: String, val icon: ImageVector) {
    Home("Главная", Icons.Rounded.Home),
    Locations("Локации", Icons.Rounded.Public),
    Custom("Ключи", Icons.Rounded.AddLink),
    Access("Доступ", Icons.Rounded.Key),
    More("Ещё", Icons.Rounded.MoreHoriz),
    Promo("Промокод", Icons.Rounded.CardGiftcard),
    News("Новости", Icons.Rounded.Newspaper),
    Help("Помощь", Icons.Rounded.HelpOutline),
}
