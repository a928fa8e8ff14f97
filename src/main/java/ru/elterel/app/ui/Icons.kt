/*
 * Builds the app's icon set as Compose ImageVectors from SVG path data, all drawn in white on a
 * 24×24 viewport. Each property calls svg once when the object is first used. svg parses the path
 * string into nodes and adds them either as a filled path or as a round, stroked one.
 */
package ru.elterel.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** Иконки приложения, собранные из SVG-путей в ImageVector. */
object Icons {
    val home = svg("home", "M12 3.2 3 10.5V21h6.5v-5.5h5V21H21V10.5z")
    val movies = svg(
        "movies",
        "M4 4h16v16H4zm2 2v2.5h2.5V6zm5 0v2.5h2.5V6zm5 0v2.5h2.5V6zM6 15.5V18h2.5v-2.5zm5 0V18h2.5v-2.5zm5 0V18h2.5v-2.5zM6 10.5h12v3H6z",
    )
    val series = svg("series", "M3 6h18v12H3zm2 2v8h14V8zm3 12h8v2H8z")
    /**
     * This is the only icon drawn with a stroke. Its later subpaths are open polylines, which a
     * fill would close into triangles.
     */
    val collections = svg(
        "collections",
        "M12 4l-8 4l8 4l8 -4l-8 -4M4 12l8 4l8 -4M4 16l8 4l8 -4",
        stroke = true,
    )
    val search = svg(
        "search",
        "M10 3a7 7 0 1 1 0 14 7 7 0 0 1 0-14zm0 2.5a4.5 4.5 0 1 0 0 9 4.5 4.5 0 0 0 0-9zM15.8 15.8 21 21l-1.8 1.8-5.2-5.2z",
    )
    val saved = svg("saved", "M6 3h12v18l-6-4.2L6 21z")
    val filters = svg("filters", "M10 18h4v-2h-4v2zM3 6v2h18V6H3zm3 7h12v-2H6v2z")
    val sort = svg("sort", "M3 18h6v-2H3v2zM3 6v2h18V6H3zm0 7h12v-2H3v2z")
    val play = svg("play", "M8 5v14l11-7z")

    private fun svg(name: String, d: String, stroke: Boolean = false): ImageVector {
        // The viewport is 24×24, the same as the 24 dp size, so one path unit maps to one dp.
        val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        val nodes = PathParser().parsePathString(d).toNodes()
        // Stroked icons get a 2-unit line with round caps and joins and no fill. Every other icon
        // is filled.
        if (stroke) {
            b.addPath(
                nodes,
                stroke = SolidColor(Color.White),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        } else {
            b.addPath(nodes, fill = SolidColor(Color.White))
        }
        return b.build()
    }
}
