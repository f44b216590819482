<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<%-- The login form of the links page: LinksServlet forwards GET here; the form posts to it. --%>
<html>
<head><title>Whiteboard Links</title></head>
<body>
<h2>Whiteboard Links</h2>
<form method="post" action="<%= request.getContextPath() %>/linksServlet">
<table>
<tr><td>username</td><td><input type="text" name="username"></td></tr>
<tr><td>password</td><td><input type="password" name="password"></td></tr>
<tr><td>db</td><td><input type="text" name="db" value="demo"></td></tr>
<tr><td>lang</td><td><input type="text" name="lang" value="en"></td></tr>
<tr><td>role</td><td><select name="role"><option>all</option><option>prepress</option><option>production</option></select></td></tr>
<tr><td>document</td><td><input type="text" name="document"></td></tr>
<tr><td>documentpath</td><td><select name="documentpath"><option>no</option><option>yes</option></select></td></tr>
</table>
<input type="submit" value="Links">
</form>
</body>
</html>
