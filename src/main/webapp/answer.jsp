<%@ page contentType="text/javascript" %>
document.getElementById('answer').textContent = decodeURIComponent('<%= java.net.URLEncoder.encode(String.valueOf(request.getQueryString()), "UTF-8") %>');
