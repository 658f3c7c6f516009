// Stand-in for the maker's framework interface com.bs.utils.UDataInf (not to be had); nothing is called through it.
package com.bs.utils;

public interface UDataInf {
}
