/*
 * Holds two fixed Ints and a type that LinkAdapter.setType changes in place.
 */
package welvara.kids.adapter

data class Cell(val r: Int, val c: Int, var type: Int)
