/*
 * Holds Lucide-style icon outlines as SVG path-data strings drawn on a 24-by-24 unit grid, for use
 * by LucideIcon. LucideIcon parses one of these strings, scales it to its own pixel size and
 * strokes it with round caps and joins. The object has no state or methods, and each value is a
 * constant string. Within one string, each new M command starts a separate subpath.
 */
package com.zensarix.vault.ui.icons

/**
 * 精简的 Lucide 图标（24 粗描边，SVG path data）。
 */
object Lucide {
    /**
     * The name is in backticks because import is a hard Kotlin keyword, so callers write
     * Lucide.`import`.
     */
    val `import` = "M21 15v4a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-4 M7 10l5 5 5-5 M12 15V3"
    val lock = "M5 11h14v10H5z M8 11V7a4 4 0 0 1 8 0v4"
    val fingerprint = "M12 10a2 2 0 0 1 2 2c0 3-1 6-2 7 M8 12c0-2 1-3 2-4 M16 12c0-4-2-7-4-8"
    val eye = "M2 12s4-7 10-7 10 7 10 7-4 7-10 7-10-7-10-7z M12 15a3 3 0 1 0 0-6 3 3 0 0 0 0 6z"
    val eyeOff = "M3 3l18 18 M10 6a10 10 0 0 1 11 6 12 12 0 0 1-2 3 M6 7a12 12 0 0 0-4 5 12 12 0 0 0 16 7"
    val search = "M11 19a8 8 0 1 0 0-16 8 8 0 0 0 0 16z M21 21l-4-4"
    val trash = "M3 6h18 M8 6V4h8v2 M19 6l-1 14H6L5 6"
    val upload = "M21 15v4a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-4 M7 10l5-5 5 5 M12 5v10"
    /**
     * SVG number syntax lets a second decimal point start a new number, so 5.5.8 reads as 5.5
     * followed by .8.
     */
    val star = "M12 3l2.5 5 5.5.8-4 4 1 5.5L12 16l-5 2.3 1-5.5-4-4 5.5-.8z"
    val settings = "M12 9a3 3 0 1 0 0 6 3 3 0 0 0 0-6z M19 12a7 7 0 0 0-.1-1l2-1.5-2-3.5-2.4 1a7 7 0 0 0-1.7-1l-.4-2.5h-4l-.4 2.5a7 7 0 0 0-1.7 1l-2.4-1-2 3.5 2 1.5a7 7 0 0 0 0 2l-2 1.5 2 3.5 2.4-1a7 7 0 0 0 1.7 1l.4 2.5h4l.4-2.5a7 7 0 0 0 1.7-1l2.4 1 2-3.5-2-1.5a7 7 0 0 0 .1-1z"
    val back = "M15 18l-6-6 6-6"
    val plus = "M12 5v14 M5 12h14"
    val check = "M5 13l4 4 10-10"
    val checkSquare = "M9 11l3 3 8-8 M3 7v12a2 2 0 0 0 2 2h12"
    val x = "M6 6l12 12 M18 6L6 18"
    val chevronRight = "M9 6l6 6-6 6"
    val camera = "M4 8h3l2-3h6l2 3h3v12H4z M12 17a4 4 0 1 0 0-8 4 4 0 0 0 0 8z"
    val images = "M3 5h14v14H3z M7 9a2 2 0 1 0 0-4 2 2 0 0 0 0 4z M3 16l4-4 3 3 4-4 3 3 M17 9h4v10H7"
    /**
     * An h.01 segment is nearly zero length; with the round caps LucideIcon uses, it strokes as a
     * round dot two units wide.
     */
    val info = "M12 8h.01 M11 12h1v5h1 M12 3a9 9 0 1 0 0 18 9 9 0 0 0 0-18z"
    val shield = "M12 3l8 3v6c0 5-4 8-8 9-4-1-8-4-8-9V6z"
    val key = "M14 10a4 4 0 1 0-5 5l-6 6v3h3l1-1 M16 8l3 3"
    val storage = "M3 6h18v12H3z M3 12h18 M7 16h.01"
    val clock = "M12 7v5l3 3 M12 3a9 9 0 1 0 0 18 9 9 0 0 0 0-18z"
    val image = "M3 5h18v14H3z M3 16l5-5 4 4 3-3 6 6 M8 9a1.5 1.5 0 1 0 0-3 1.5 1.5 0 0 0 0 3z"
    val alert = "M12 3l10 18H2z M12 10v5 M12 18h.01"
    val success = "M22 12a10 10 0 1 0-4 8 M22 5L11 16l-3-3"
    val grid = "M3 3h7v7H3z M14 3h7v7h-7z M3 14h7v7H3z M14 14h7v7h-7z"
    val list = "M8 6h13 M8 12h13 M8 18h13 M3 6h.01 M3 12h.01 M3 18h.01"
    val more = "M12 5h.01 M12 12h.01 M12 19h.01"
    val play = "M6 4l14 8-14 8z"
    val share = "M4 12v7a1 1 0 0 0 1 1h14a1 1 0 0 0 1-1v-7 M12 3v13 M8 7l4-4 4 4"
    val tag = "M3 11l8-8 9 9-8 8z M7 7h.01"
    val refresh = "M21 12a9 9 0 1 1-3-7 M21 4v5h-5"
    /**
     * Uppercase Z closes the subpath exactly as lowercase z does elsewhere in this object.
     */
    val cloud = "M17.5 19H9a7 7 0 1 1 6.71-9h1.79a4.5 4.5 0 1 1 0 9Z"
    val logOut = "M9 21H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2h4 M16 17l5-5-5-5 M21 12H9"
    val smartphone = "M7 2h10a2 2 0 0 1 2 2v16a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2V4a2 2 0 0 1 2-2z M12 18h.01"
}
