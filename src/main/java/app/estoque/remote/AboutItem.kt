package app.estoque.remote

/**
 * One row of the about screen: a drawable resource id and its text.
 */
class AboutItem(val imageRes: Int, val text: String)
