package com.bridera.navi;

/**
 * The type of bridera's locationListener field, which nothing sets or calls.
 */
class gpslocationListener {
}
