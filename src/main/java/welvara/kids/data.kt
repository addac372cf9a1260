package welvara.kids

/** One row of CustomAdapterr: the clip id handed to MainActivity2, its name and picture. */
data class data(val id: Int, val name: String, val image: Int)
