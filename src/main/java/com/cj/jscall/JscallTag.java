package com.cj.jscall;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 *
 * <p>Title: Jscall tag library</p>
 * <p>Description: To emulate JavaScript language call (function or URL)</p>
 */
public class JscallTag extends BodyTagSupport {

  /** Name of created function */
  private String name = null;
  /** URL to invoke */
  private String url = null;
  /** Body string */
  private String sBody = null;

    /** Name of counter in pageContext */
  private static final String JSCALL_TAG = "jsclltgcj2005";

  /**
   * Set name of function
   * @param string String name of function
   */
  public void setName(String string) {name = string;}

  /**
   * Returns name of function
   * @return String name of function
   */
  public String getName() {return name;}

  /**
   * Set URL to invoke
   * @param string String URL to invoke
   */
  public void setUrl(String string) {url = string;}

  /**
   * Return URL to invoke
   * @return String URL to invoke
   */
  public String getUrl() {return url;}

  /**
   * Read body of tag
   * @throws JspException possible exceptions
   * @return int next process
   */
  public int doAfterBody() throws JspException {
    BodyContent buff = this.getBodyContent();
    if (buff != null) {
      sBody = buff.getString();
      if (sBody != null) {sBody = sBody.trim();}
      buff.clearBody();
    }
    return SKIP_BODY;
  }

  /**
   * End of tag
   * @return int next process
   * @throws JspException possible exceptions
   */
  public int doEndTag() throws JspException {
    String var;
    String p;
    int    i;
    // A request-scoped counter gives each tag in the same request its own index, so script ids and
    // variable names never collide. The first tag uses 0 and stores 1.
    Integer tgidx = (Integer)pageContext.getAttribute(JSCALL_TAG, PageContext.REQUEST_SCOPE);
    HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
    i=0;
    if (tgidx != null) i = tgidx.intValue();
    pageContext.setAttribute(JSCALL_TAG, new Integer(i+1), PageContext.REQUEST_SCOPE);

    StringBuffer script = new StringBuffer("");
    var = JSCALL_TAG;
    script.append("\n<script type=\"text/javascript\" id=\"");
    // This empty script element is the placeholder whose src is replaced on each call in the
    // non-Firefox branch.
    script.append(var+i+"\"></script>\n");
    // start script
    script.append("<script type=\"text/javascript\" language=\"JavaScript\">\n");
    // counter of events
    script.append("var ");
    // This per-function counter starts at 1 and is sent as count=, so every call requests a
    // distinct URL.
    script.append(var+"c"+i+"=1;\n");
    // preparation
    script.append("function ");
    script.append(name);
    script.append("(){\n");
    // assemble url
    script.append("var "+var+i+"='");
    // The URL is escaped so it cannot end the single-quoted literal or the script element. A null
    // URL becomes the literal text 'null'.
    script.append(jsString(url));
    script.append("';");
    // add ?
    script.append("if ("+var+i+".indexOf('?')<0)");
    script.append(var+i+"+='?';");
    script.append("else "+var+i+"+='&'; ");
    // add counter
    script.append(var+i+"+=");
    script.append("'count='+");
    script.append(var+"c"+i+";");
    // increment counter
    script.append(var+"c"+i+"+=1;\n");
    // Arguments are read as alternating name/value pairs, and only the values are escaped. An odd
    // count leaves the last name without '=': f('a',1,'b') adds &a=1&b.
    script.append("if ("+name+".arguments.length!=0) {");
    script.append("if ("+var+i+".indexOf('?')<0)");
    script.append(var+i+"+='?';");
    script.append("else "+var+i+"+='&'; ");
    script.append("cnt=0; while (cnt<"+name+".arguments.length) {");
    script.append("if (cnt!=0) "+var+i+"+='&';");
    script.append(var+i+"+="+name+".arguments[cnt];");
    script.append("cnt++;");
    script.append("if (cnt<"+name+".arguments.length) {");
    script.append(var+i+"+='=';");
    script.append(var+i+"+=escape("+name+".arguments[cnt]);");
    script.append("cnt++;");
    script.append("}");
    script.append("}");
    script.append("} ");

    // look for browser
    p = req.getHeader("User-Agent");
    // A missing User-Agent header is treated as empty, which selects the non-Firefox branch.
    if (p==null) p = "";
    // Firefox appends a new script element to the body on every call. Other browsers reuse the
    // placeholder.
    if (p.indexOf("Firefox")>=0) {
      // Firefox way
      script.append("s = document.createElement('script');\n");
      script.append("s.setAttribute('src',");
      script.append(var+i);
      script.append(");\n");
      script.append("s.setAttribute('type', 'text/javascript');\n");
      script.append("s.setAttribute('language', 'JavaScript');\n");
      script.append("document.body.appendChild(s);");
    }
    else {
      //// execute way
      script.append("document.getElementById('"+var+i+"').src="
                    +var+i+";");
    }

    script.append("}\n"); // close function
    script.append("</script>\n");// close script

    // post page
    try {
      pageContext.getOut().print(script.toString());
    }
    catch (Exception e) {
      throw new JspException("Jscall tag: "+e.toString());
    }
    // Attributes are reset because the container may reuse this handler for another tag.
    dropData();
    return EVAL_PAGE;
  }

  /**
   * Release data
   */
  public void release() {
    dropData();
  }

  /**
   * Drop data
   */
  private void dropData() {
    name = null;
    url = null;
    sBody = null;
  }

  /**
   * Escape string for use inside a quoted JavaScript literal
   * @param string String to escape
   * @return String escaped content
   */
  private String jsString(String string) {
    if (string == null) return "null";
    StringBuffer sp = new StringBuffer(string.length());
    for (int j = 0; j < string.length(); j++) {
      char c = string.charAt(j);
      if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
          || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029') {
        String hex = Integer.toHexString(c);
        sp.append("\\u");
        for (int k = hex.length(); k < 4; k++) sp.append('0');
        sp.append(hex);
      }
      else sp.append(c);
    }
    return sp.toString();
  }

  /**
   * Encapsule string to "string" format JavaScript way
   * @param string String of string to encapsule
   */
  private String getVar(String string) {
    char c;
    StringBuffer sp = new StringBuffer("");
    for(int j=1;j<=string.length();j++) {
      c = string.charAt(j-1);
      if (c=='"') {
        sp.append("\\\"");
      }
      else {
        if(c=='\r') {
          // carriage returns are dropped
        }
        else {
          // A newline closes the string, concatenates, and reopens it on the next line.
          if (c=='\n') sp.append("\"+\n\"");
          else sp.append(c);
        }
      }
    }
    return sp.toString();
  }

}
