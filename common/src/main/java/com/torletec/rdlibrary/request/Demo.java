package com.torletec.rdlibrary.request;

import org.simpleframework.xml.Root;

/**
 * The Demo element. The activities only check that a caller's demographic XML parses into it.
 */
@Root(name = "Demo")
public class Demo {
}
