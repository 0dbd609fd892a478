// Stand-in for EchoSVG's io.sf.carte.echosvg.anim.dom (an Apache Batik fork), for this project: maps the
// name the project imports onto Apache Batik 1.20 (org.apache.batik.anim.dom).
package io.sf.carte.echosvg.anim.dom

import org.apache.batik.util.XMLResourceDescriptor

/** Batik's factory, whose constructor needs an XML parser class name, made callable with no argument. */
open class SAXSVGDocumentFactory : org.apache.batik.anim.dom.SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName())
