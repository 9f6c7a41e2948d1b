package com.pri.jaxb;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * Stand-in for the maker's com.pri helper library, which no registry serves: JAXB helpers.
 */
public class JaxbUtils {

  public static Unmarshaller getNewUnmarshaller(Class<?> type, Object objectFactory)
      throws JAXBException {
    return JAXBContext.newInstance(type).createUnmarshaller();
  }
}
