/*
 * Returns a new xmlMobile for type code 130 and throws an Exception carrying the code for any
 * other value.
 */
package com.bs.mpsp.common;

import com.bs.utils.xmlInf;

public class xmlFactory {

  public xmlFactory() {
  }

  public static xmlInf getInstance(int p_type) throws Exception {

    xmlInf l_xml = null;

    switch(p_type) {

    case 130:
      l_xml = new xmlMobile();
      break;

    default:
      throw new Exception("unknown mit2=" + p_type);
    }

    return l_xml;
  }
}
