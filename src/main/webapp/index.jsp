<%@ taglib uri="/WEB-INF/jscall.tld" prefix="jscall" %>
<html>
<body>
<jscall:jscall name="hello" url="answer.jsp"/>
<jscall:jscall name="add" url="answer.jsp?op=add">This body is read and dropped.</jscall:jscall>
<button onclick="hello('who','world')">hello</button>
<button onclick="add('a',1,'b',2)">add</button>
<pre id="answer"></pre>
</body>
</html>
