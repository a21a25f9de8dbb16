<?xml version="1.0" encoding="UTF-8"?>
<!-- The report page (ReportServlet): report info, variables, forms, messages and results.
     Results written inline are tables; html and chart results are loaded by static/esi-report.js
     from report/NAME/result/RESULT with their query string. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:include href="def-commons.xslt"/>
	<xsl:output method="html" encoding="UTF-8" doctype-system="about:legacy-compat"/>

	<xsl:variable name="report" select="/*/report-info/name"/>
	<xsl:variable name="reportURL" select="concat(/*/env/report-path, $report)"/>
	<xsl:variable name="columns">
		<xsl:choose>
			<xsl:when test="number(/*/report-info/result-columns) &gt; 1"><xsl:value-of select="floor(12 div number(/*/report-info/result-columns))"/></xsl:when>
			<xsl:otherwise>12</xsl:otherwise>
		</xsl:choose>
	</xsl:variable>

	<xsl:template match="/">
		<html>
			<xsl:call-template name="page-head">
				<xsl:with-param name="title" select="/*/report-info/title"/>
			</xsl:call-template>
			<body class="esi-report">
				<xsl:call-template name="navbar"/>
				<div class="container-fluid">
					<xsl:call-template name="breadcrumb"/>
					<xsl:apply-templates select="/*/report-info"/>
					<xsl:apply-templates select="/*/var[data]"/>
					<xsl:if test="/*/form/fieldset">
						<div class="row">
							<xsl:apply-templates select="/*/form/fieldset"/>
						</div>
					</xsl:if>
					<xsl:call-template name="messages"/>
					<div class="row esi-results {/*/report-info/result-cssClass}">
						<xsl:apply-templates select="/*/result"/>
					</div>
					<xsl:call-template name="debug"/>
					<p class="text-muted small esi-footer">
						<xsl:if test="/*/report-execution/runTime">Page built in <xsl:value-of select="/*/report-execution/runTime"/> ms. </xsl:if>
						<a href="{$reportURL}?debug=true">Debug</a>
					</p>
				</div>
				<xsl:call-template name="page-scripts"/>
			</body>
		</html>
	</xsl:template>

	<!-- Home / menus / report, from the report's place in the navigation, else its group -->
	<xsl:template name="breadcrumb">
		<xsl:if test="/*/report-nav/breadcrumb = 'yes' or not(/*/report-nav)">
			<ol class="breadcrumb">
				<li><a href="{/*/env/index-path}">Home</a></li>
				<xsl:choose>
					<xsl:when test="/*/report-nav/menu-path/item">
						<xsl:for-each select="/*/report-nav/menu-path/item[@revlevel != '0']">
							<xsl:sort select="@revlevel" data-type="number" order="descending"/>
							<li><a href="{/*/env/index-path}?nav={@name}"><xsl:value-of select="@title"/></a></li>
						</xsl:for-each>
					</xsl:when>
					<xsl:when test="/*/report-info/group">
						<li><a href="{/*/env/index-path}?group={/*/report-info/group}"><xsl:value-of select="/*/report-info/group"/></a></li>
					</xsl:when>
				</xsl:choose>
				<li class="active"><xsl:value-of select="/*/report-info/title"/></li>
			</ol>
		</xsl:if>
	</xsl:template>

	<xsl:template match="report-info">
		<div class="page-header">
			<h1><xsl:value-of select="title"/>
				<xsl:if test="group"><xsl:text> </xsl:text><small class="label label-default"><xsl:value-of select="group"/></small></xsl:if>
			</h1>
			<xsl:if test="description"><p class="lead"><xsl:value-of select="description"/></p></xsl:if>
		</div>
		<xsl:apply-templates select="content/*" mode="content"/>
	</xsl:template>

	<!-- Report variables -->
	<xsl:template match="var">
		<dl class="dl-horizontal esi-vars">
			<xsl:for-each select="data">
				<dt><xsl:value-of select="@name"/></dt>
				<dd>
					<xsl:choose>
						<xsl:when test="@array = 'yes'">
							<xsl:for-each select=".//item[not(*)]"><xsl:if test="position() &gt; 1">, </xsl:if><xsl:value-of select="."/></xsl:for-each>
						</xsl:when>
						<xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
					</xsl:choose>
				</dd>
			</xsl:for-each>
		</dl>
	</xsl:template>

	<!-- One form per fieldset. Values come from the submitted form (inputs/FORM) or the field default;
	     the saved state of the other forms goes along as form-save-NAME. -->
	<xsl:template match="fieldset">
		<xsl:variable name="form" select="@name"/>
		<xsl:variable name="input" select="/*/inputs/*[name() = $form]"/>
		<div class="col-md-4">
			<div class="panel panel-default esi-form">
				<div class="panel-heading">
					<xsl:choose>
						<xsl:when test="description"><xsl:value-of select="description"/></xsl:when>
						<xsl:otherwise><xsl:value-of select="@name"/></xsl:otherwise>
					</xsl:choose>
				</div>
				<div class="panel-body">
					<form action="{$reportURL}" method="get" name="{$form}">
						<xsl:if test="translate(@method, 'POST', 'post') = 'post'">
							<xsl:attribute name="method">post</xsl:attribute>
							<xsl:attribute name="enctype">application/x-www-form-urlencoded</xsl:attribute>
							<input type="hidden" name="xsrf-token" value="{/*/request/xsrf-token}"/>
						</xsl:if>
						<input type="hidden" name="form-name" value="{$form}"/>
						<xsl:for-each select="/*/form-save-state/*[name() != $form and . != '']">
							<input type="hidden" name="form-save-{name()}" value="{.}"/>
						</xsl:for-each>
						<xsl:apply-templates select="field">
							<xsl:with-param name="input" select="$input"/>
						</xsl:apply-templates>
						<button type="submit" class="btn btn-primary">
							<xsl:choose>
								<xsl:when test="translate(@method, 'POST', 'post') = 'post'">Save</xsl:when>
								<xsl:otherwise>Show</xsl:otherwise>
							</xsl:choose>
						</button>
					</form>
				</div>
			</div>
		</div>
	</xsl:template>

	<xsl:template match="field">
		<xsl:param name="input"/>
		<xsl:variable name="given" select="$input/*[name() = current()/@name]"/>
		<!-- the submitted values (several for a multiple field), else the default -->
		<xsl:variable name="values" select="$given/descendant-or-self::*[not(*)]"/>
		<xsl:variable name="value">
			<xsl:choose>
				<xsl:when test="$given"><xsl:value-of select="$values[1]"/></xsl:when>
				<xsl:otherwise><xsl:value-of select="@default"/></xsl:otherwise>
			</xsl:choose>
		</xsl:variable>
		<xsl:variable name="id" select="concat('f-', ../@name, '-', @name)"/>
		<xsl:choose>
			<xsl:when test="@hidden = 'yes'">
				<input type="hidden" name="{@name}" value="{$value}"/>
			</xsl:when>
			<xsl:otherwise>
				<div class="form-group">
					<label for="{$id}">
						<xsl:choose>
							<xsl:when test="description"><xsl:value-of select="description"/></xsl:when>
							<xsl:otherwise><xsl:value-of select="@name"/></xsl:otherwise>
						</xsl:choose>
						<xsl:if test="@required = 'yes'"> *</xsl:if>
					</label>
					<xsl:choose>
						<xsl:when test="@list or item">
							<xsl:call-template name="select">
								<xsl:with-param name="id" select="$id"/>
								<xsl:with-param name="values" select="$values"/>
								<xsl:with-param name="value" select="$value"/>
								<xsl:with-param name="given" select="boolean($given)"/>
							</xsl:call-template>
						</xsl:when>
						<xsl:otherwise>
							<input class="form-control" id="{$id}" name="{@name}" value="{$value}">
								<xsl:attribute name="type">
									<xsl:choose>
										<xsl:when test="@type = 'int' or @type = 'long' or @type = 'float' or @type = 'double' or @type = 'decimal'">number</xsl:when>
										<xsl:when test="@type = 'date' and @format = 'yyyy-MM-dd'">date</xsl:when>
										<xsl:otherwise>text</xsl:otherwise>
									</xsl:choose>
								</xsl:attribute>
								<xsl:choose>
									<xsl:when test="@type = 'int' or @type = 'long'"><xsl:attribute name="step">1</xsl:attribute></xsl:when>
									<xsl:when test="@type = 'float' or @type = 'double' or @type = 'decimal'"><xsl:attribute name="step">any</xsl:attribute></xsl:when>
								</xsl:choose>
								<xsl:if test="@format"><xsl:attribute name="placeholder"><xsl:value-of select="@format"/></xsl:attribute></xsl:if>
								<xsl:if test="@required = 'yes'"><xsl:attribute name="required">required</xsl:attribute></xsl:if>
							</input>
						</xsl:otherwise>
					</xsl:choose>
				</div>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- A select: options from the data list named by @list (grouped by their group) or the field's items -->
	<xsl:template name="select">
		<xsl:param name="id"/>
		<xsl:param name="values"/>
		<xsl:param name="value"/>
		<xsl:param name="given"/>
		<xsl:variable name="items" select="/*/datalist/list[@name = current()/@list]/item | item"/>
		<select class="form-control" id="{$id}" name="{@name}">
			<xsl:if test="@multiple = 'yes'"><xsl:attribute name="multiple">multiple</xsl:attribute></xsl:if>
			<xsl:if test="@required = 'yes'"><xsl:attribute name="required">required</xsl:attribute></xsl:if>
			<xsl:if test="not(@multiple = 'yes')"><option value=""></option></xsl:if>
			<xsl:for-each select="$items[not(@group)]">
				<xsl:call-template name="option">
					<xsl:with-param name="values" select="$values"/>
					<xsl:with-param name="value" select="$value"/>
					<xsl:with-param name="given" select="$given"/>
				</xsl:call-template>
			</xsl:for-each>
			<xsl:for-each select="$items[@group and not(@group = preceding-sibling::item/@group)]">
				<xsl:variable name="group" select="@group"/>
				<optgroup label="{$group}">
					<xsl:for-each select="$items[@group = $group]">
						<xsl:call-template name="option">
							<xsl:with-param name="values" select="$values"/>
							<xsl:with-param name="value" select="$value"/>
							<xsl:with-param name="given" select="$given"/>
						</xsl:call-template>
					</xsl:for-each>
				</optgroup>
			</xsl:for-each>
		</select>
	</xsl:template>

	<xsl:template name="option">
		<xsl:param name="values"/>
		<xsl:param name="value"/>
		<xsl:param name="given"/>
		<option value="{@value}">
			<xsl:if test="($given and @value = $values) or (not($given) and @value = $value)"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
			<xsl:choose>
				<xsl:when test=". != ''"><xsl:value-of select="."/></xsl:when>
				<xsl:otherwise><xsl:value-of select="@value"/></xsl:otherwise>
			</xsl:choose>
		</option>
	</xsl:template>

	<!-- One panel per result. row-start begins a new row. -->
	<xsl:template match="result">
		<xsl:variable name="query">
			<xsl:if test="query-string != ''">?<xsl:value-of select="query-string"/></xsl:if>
		</xsl:variable>
		<xsl:variable name="resultURL" select="concat($reportURL, '/', /*/env/report-result-sub, @name)"/>
		<xsl:if test="@row-start and position() &gt; 1"><div class="clearfix"></div></xsl:if>
		<div class="col-md-{$columns} esi-result-box">
			<div class="panel panel-default">
				<div class="panel-heading">
					<xsl:choose>
						<xsl:when test="info/description"><xsl:value-of select="info/description"/></xsl:when>
						<xsl:otherwise><xsl:value-of select="@name"/></xsl:otherwise>
					</xsl:choose>
					<span class="pull-right esi-exports">
						<xsl:for-each select="view//file">
							<xsl:text> </xsl:text>
							<a class="btn btn-default btn-xs" href="{$resultURL}{@ext}{$query}">
								<xsl:choose>
									<xsl:when test="icon != ''"><xsl:value-of select="icon"/></xsl:when>
									<xsl:otherwise><xsl:value-of select="substring(@ext, 2)"/></xsl:otherwise>
								</xsl:choose>
							</a>
						</xsl:for-each>
					</span>
				</div>
				<div class="panel-body">
					<xsl:if test="view//html">
						<div class="esi-html-result" data-url="{$resultURL}{$query}">Loading...</div>
					</xsl:if>
					<xsl:if test="view//chart">
						<div class="row esi-chart-result" data-url="{$resultURL}.chart{$query}">
							<xsl:for-each select="view//chart">
								<xsl:variable name="width">
									<xsl:choose>
										<xsl:when test="number(viewWidth) &gt; 0 and number(viewWidth) &lt;= 12"><xsl:value-of select="number(viewWidth)"/></xsl:when>
										<xsl:otherwise>12</xsl:otherwise>
									</xsl:choose>
								</xsl:variable>
								<div class="col-md-{$width} {viewClass}">
									<canvas data-chart-index="{position() - 1}" data-options="{options}">
										<xsl:if test="number(viewHeight) &gt; 0"><xsl:attribute name="height"><xsl:value-of select="viewHeight"/></xsl:attribute></xsl:if>
									</canvas>
								</div>
							</xsl:for-each>
						</div>
					</xsl:if>
					<xsl:if test="@embed = 'yes'">
						<xsl:call-template name="data-table"/>
						<xsl:if test="not(data/row)"><p class="text-muted">No rows.</p></xsl:if>
						<xsl:apply-templates select="paging-bar"/>
					</xsl:if>
					<xsl:for-each select="error">
						<div class="alert alert-danger"><xsl:value-of select="message"/></div>
					</xsl:for-each>
				</div>
			</div>
		</div>
	</xsl:template>

	<!-- Paging of a result written inline: the report page again with another offset -->
	<xsl:template match="paging-bar">
		<xsl:variable name="query">
			<xsl:if test="../query-string != ''"><xsl:value-of select="../query-string"/>&amp;</xsl:if>
		</xsl:variable>
		<ul class="pager">
			<xsl:if test="prev = 'true'">
				<li class="previous"><a href="{$reportURL}?{$query}offset={prev-offset}">Previous</a></li>
			</xsl:if>
			<xsl:if test="next = 'true'">
				<li class="next"><a href="{$reportURL}?{$query}offset={next-offset}">Next</a></li>
			</xsl:if>
		</ul>
	</xsl:template>
</xsl:stylesheet>
