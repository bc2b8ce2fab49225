<%@ taglib uri="/WEB-INF/jscall.tld" prefix="jscall" %>
<jscall:jscall name="f" url='<%= request.getParameter("url") %>'/>
