<?xml version="1.0" encoding="UTF-8"?>
<!-- A result's html view (report/NAME/result/RESULT): a table with headers from the view's outputs
     (else dataInfo), previous/next links from the paging-bar and sort links when the view has a
     sort parameter. The report page loads the div.esi-result of this page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" doctype-system="about:legacy-compat"/>
	<!-- rows per page of the report directory (pageLimit), set by the writer -->
	<xsl:param name="rowPartS"/>

	<xsl:variable name="view" select="/*/view//html[1]"/>
	<xsl:variable name="outputs" select="$view/output"/>
	<xsl:variable name="query" select="/*/param/query"/>
	<xsl:variable name="sort" select="/*/param/sort"/>
	<xsl:variable name="printout" select="/*/param/printout = 'true'"/>
	<xsl:variable name="offset">
		<xsl:choose>
			<xsl:when test="number(/*/param/offset) &gt; 0"><xsl:value-of select="number(/*/param/offset)"/></xsl:when>
			<xsl:otherwise>0</xsl:otherwise>
		</xsl:choose>
	</xsl:variable>
	<!-- the query string followed by '&' (empty without a query), for the paging links -->
	<xsl:variable name="queryAnd">
		<xsl:if test="$query != ''"><xsl:value-of select="$query"/>&amp;</xsl:if>
	</xsl:variable>
	<!-- the same without the sort parameter, for the sort links -->
	<xsl:variable name="queryNoSort">
		<xsl:call-template name="drop-param">
			<xsl:with-param name="query" select="concat('&amp;', $query)"/>
			<xsl:with-param name="name" select="$sort"/>
		</xsl:call-template>
	</xsl:variable>
	<xsl:variable name="queryNoSortAnd">
		<xsl:if test="$queryNoSort != ''"><xsl:value-of select="$queryNoSort"/>&amp;</xsl:if>
	</xsl:variable>

	<xsl:template match="/">
		<html>
			<head>
				<meta name="viewport" content="width=device-width, initial-scale=1"/>
				<base href="{/*/baseURL}"/>
				<title><xsl:value-of select="/*/info/description | /*/info/result[not(../description)]"/></title>
				<link rel="stylesheet" type="text/css" href="static/css/bootstrap.min.css"/>
				<link rel="stylesheet" type="text/css" href="static/esi-report.css"/>
			</head>
			<body class="esi-result-page">
				<xsl:if test="$printout"><xsl:attribute name="onload">window.print()</xsl:attribute></xsl:if>
				<div class="container-fluid">
					<div class="esi-result" data-result="{/*/info/result}">
						<xsl:for-each select="/*/error">
							<div class="alert alert-danger"><xsl:value-of select="message"/></div>
						</xsl:for-each>
						<xsl:call-template name="table"/>
						<xsl:if test="not($printout)">
							<xsl:apply-templates select="/*/paging-bar"/>
						</xsl:if>
						<p class="text-muted small">
							<xsl:value-of select="count(/*/data/row[not(/*/paging-bar/limit) or position() &lt;= number(/*/paging-bar/limit)])"/> rows, <xsl:value-of select="/*/execution/runTime"/> ms
							<xsl:if test="not($printout)">
								<xsl:text> - </xsl:text>
								<a class="esi-print" target="_blank" href="{/*/appURL}?{$queryAnd}offset={$offset}&amp;printout=true">Print</a>
							</xsl:if>
						</p>
					</div>
				</div>
			</body>
		</html>
	</xsl:template>

	<xsl:template name="table">
		<table class="table table-condensed table-hover {$view/viewClass}">
			<xsl:if test="$view/tableHeader = 'yes' or not($view)">
				<thead>
					<tr>
						<xsl:if test="$view/rowIndex = 'yes'"><th>#</th></xsl:if>
						<xsl:choose>
							<xsl:when test="$outputs">
								<xsl:for-each select="$outputs">
									<th>
										<xsl:if test="width"><xsl:attribute name="style">width: <xsl:value-of select="width"/></xsl:attribute></xsl:if>
										<xsl:call-template name="header-text"/>
									</th>
								</xsl:for-each>
							</xsl:when>
							<xsl:when test="/*/dataInfo/column">
								<xsl:for-each select="/*/dataInfo/column"><th><xsl:value-of select="@name"/></th></xsl:for-each>
							</xsl:when>
							<xsl:otherwise>
								<xsl:for-each select="/*/data/row[1]/*"><th><xsl:value-of select="name()"/></th></xsl:for-each>
							</xsl:otherwise>
						</xsl:choose>
					</tr>
				</thead>
			</xsl:if>
			<tbody>
				<!-- a writer returns one row more than the limit to tell that a next page exists -->
				<xsl:for-each select="/*/data/row[not(/*/paging-bar/limit) or position() &lt;= number(/*/paging-bar/limit)]">
					<xsl:variable name="row" select="."/>
					<tr>
						<xsl:for-each select="$view/switch/case">
							<xsl:variable name="match">
								<xsl:call-template name="case-match">
									<xsl:with-param name="value" select="$row/*[name() = current()/columnName]"/>
								</xsl:call-template>
							</xsl:variable>
							<xsl:if test="$match = 'yes'"><xsl:attribute name="class"><xsl:value-of select="then"/></xsl:attribute></xsl:if>
						</xsl:for-each>
						<xsl:if test="$view/rowIndex = 'yes'"><td><xsl:value-of select="$offset + position()"/></td></xsl:if>
						<xsl:for-each select="*">
							<xsl:variable name="pos" select="position()"/>
							<xsl:variable name="out" select="$outputs[$pos]"/>
							<td>
								<xsl:if test="$out/background"><xsl:attribute name="style">background: <xsl:value-of select="$out/background"/></xsl:attribute></xsl:if>
								<xsl:if test="$out/style"><xsl:attribute name="style"><xsl:value-of select="$out/style"/></xsl:attribute></xsl:if>
								<xsl:for-each select="$out/case">
									<xsl:variable name="match">
										<xsl:call-template name="case-match">
											<xsl:with-param name="value" select="$row/*[$pos]"/>
										</xsl:call-template>
									</xsl:variable>
									<xsl:if test="$match = 'yes'"><xsl:attribute name="class"><xsl:value-of select="then"/></xsl:attribute></xsl:if>
								</xsl:for-each>
								<xsl:call-template name="cell">
									<xsl:with-param name="out" select="$out"/>
								</xsl:call-template>
							</td>
						</xsl:for-each>
					</tr>
				</xsl:for-each>
			</tbody>
		</table>
	</xsl:template>

	<!-- A header: a sort link when the view has a sort parameter and the output a sort key -->
	<xsl:template name="header-text">
		<xsl:variable name="label">
			<xsl:choose>
				<xsl:when test="description"><xsl:value-of select="description"/></xsl:when>
				<xsl:when test="columnName"><xsl:value-of select="columnName"/></xsl:when>
				<xsl:otherwise><xsl:value-of select="column"/></xsl:otherwise>
			</xsl:choose>
		</xsl:variable>
		<xsl:variable name="key" select="sortKey//text()[1]"/>
		<xsl:choose>
			<xsl:when test="$sort != '' and $key and not($printout)">
				<a class="esi-nav" href="{/*/appURL}?{$queryNoSortAnd}{$sort}={$key}">
					<xsl:value-of select="$label"/>
					<xsl:if test="/*/param/sortto = $key"><xsl:text> </xsl:text><span class="glyphicon glyphicon-sort"></span></xsl:if>
				</a>
			</xsl:when>
			<xsl:otherwise><xsl:value-of select="$label"/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- A cell: escaped and clipped unless the output says html-escape="false" -->
	<xsl:template name="cell">
		<xsl:param name="out"/>
		<xsl:variable name="clip" select="number($out/clip-length)"/>
		<xsl:choose>
			<xsl:when test="$out/html-escape = 'false'">
				<xsl:value-of select="." disable-output-escaping="yes"/>
			</xsl:when>
			<xsl:when test="$clip &gt; 0 and string-length(.) &gt; $clip">
				<span title="{.}"><xsl:value-of select="substring(., 1, $clip)"/>...</span>
			</xsl:when>
			<xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- yes when the value meets the case: when = eq, ne, lt, le, gt, ge -->
	<xsl:template name="case-match">
		<xsl:param name="value"/>
		<xsl:variable name="v" select="string($value)"/>
		<xsl:choose>
			<xsl:when test="when = 'eq' and $v = string(value)">yes</xsl:when>
			<xsl:when test="when = 'ne' and $v != string(value)">yes</xsl:when>
			<xsl:when test="when = 'lt' and number($v) &lt; number(value)">yes</xsl:when>
			<xsl:when test="when = 'le' and number($v) &lt;= number(value)">yes</xsl:when>
			<xsl:when test="when = 'gt' and number($v) &gt; number(value)">yes</xsl:when>
			<xsl:when test="when = 'ge' and number($v) &gt;= number(value)">yes</xsl:when>
		</xsl:choose>
	</xsl:template>

	<xsl:template match="paging-bar">
		<ul class="pager">
			<xsl:if test="prev = 'true'">
				<li class="previous"><a class="esi-nav" href="{/*/appURL}?{$queryAnd}offset={prev-offset}">Previous</a></li>
			</xsl:if>
			<xsl:if test="next = 'true'">
				<li class="next"><a class="esi-nav" href="{/*/appURL}?{$queryAnd}offset={next-offset}">Next</a></li>
			</xsl:if>
		</ul>
	</xsl:template>

	<!-- Removes "&name=value" from a query string that starts with '&'; the result has no leading '&' -->
	<xsl:template name="drop-param">
		<xsl:param name="query"/>
		<xsl:param name="name"/>
		<xsl:variable name="mark" select="concat('&amp;', $name, '=')"/>
		<xsl:choose>
			<xsl:when test="$name != '' and contains($query, $mark)">
				<xsl:variable name="after" select="substring-after(substring-after($query, $mark), '&amp;')"/>
				<xsl:call-template name="drop-param">
					<xsl:with-param name="query">
						<xsl:value-of select="substring-before($query, $mark)"/>
						<xsl:if test="$after != ''">&amp;<xsl:value-of select="$after"/></xsl:if>
					</xsl:with-param>
					<xsl:with-param name="name" select="$name"/>
				</xsl:call-template>
			</xsl:when>
			<xsl:otherwise><xsl:value-of select="substring($query, 2)"/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
