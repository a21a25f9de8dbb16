<?xml version="1.0" encoding="UTF-8"?>
<!-- Parts shared by index.xslt and report.xslt: page head, navigation bar, content items,
     messages, debug information and scripts. Links are relative to <base href="{baseURL}">. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

	<!-- <head>: title, base URL, style sheets and the directory's css/style/script contents -->
	<xsl:template name="page-head">
		<xsl:param name="title"/>
		<head>
			<meta name="viewport" content="width=device-width, initial-scale=1"/>
			<base href="{/*/baseURL}"/>
			<title><xsl:value-of select="$title"/> - <xsl:value-of select="/*/system/instance-name"/></title>
			<link rel="stylesheet" type="text/css" href="static/css/bootstrap.min.css"/>
			<link rel="stylesheet" type="text/css" href="static/css/Chart.min.css"/>
			<link rel="stylesheet" type="text/css" href="static/esi-report.css"/>
			<xsl:apply-templates select="/*/system/content/*" mode="head"/>
			<xsl:apply-templates select="/*/report-info/content/*" mode="head"/>
		</head>
	</xsl:template>

	<!-- Scripts at the end of <body> -->
	<xsl:template name="page-scripts">
		<script src="static/js/jquery-3.5.1.min.js"></script>
		<script src="static/js/bootstrap.min.js"></script>
		<script src="static/js/jquery-ajaxQueue.js"></script>
		<script src="static/js/Chart.bundle.min.js"></script>
		<script src="static/esi-result.js"></script>
		<script src="static/esi-events.js"></script>
		<script src="static/esi-report.js"></script>
	</xsl:template>

	<!-- Navigation bar: the instance name, every <nav> menu and the signed-in user -->
	<xsl:template name="navbar">
		<nav class="navbar navbar-default navbar-static-top">
			<div class="container-fluid">
				<div class="navbar-header">
					<button type="button" class="navbar-toggle collapsed" data-toggle="collapse" data-target="#esi-navbar">
						<span class="icon-bar"></span><span class="icon-bar"></span><span class="icon-bar"></span>
					</button>
					<a class="navbar-brand" href="{/*/env/index-path}"><xsl:value-of select="/*/system/instance-name"/></a>
				</div>
				<div class="collapse navbar-collapse" id="esi-navbar">
					<xsl:for-each select="/*/report-nav/nav">
						<ul class="nav navbar-nav">
							<xsl:if test="@align = 'right'"><xsl:attribute name="class">nav navbar-nav navbar-right</xsl:attribute></xsl:if>
							<xsl:apply-templates select="item" mode="nav"/>
						</ul>
					</xsl:for-each>
					<xsl:if test="/*/request/report-username != ''">
						<p class="navbar-text navbar-right">
							<span class="glyphicon glyphicon-user"></span>
							<xsl:text> </xsl:text><xsl:value-of select="/*/request/report-username"/>
							<xsl:text> </xsl:text><a class="navbar-link" href="{/*/env/logout-path}">Log out</a>
						</p>
					</xsl:if>
				</div>
			</div>
		</nav>
	</xsl:template>

	<!-- Navigation items, by the attributes each item type writes -->
	<xsl:template match="item[@separator = 'yes']" mode="nav">
		<li role="separator" class="divider"></li>
	</xsl:template>
	<xsl:template match="item[@sub-scan = 'yes']" mode="nav">
		<li class="dropdown">
			<a href="#" class="dropdown-toggle" data-toggle="dropdown" role="button"><xsl:value-of select="@title"/><xsl:text> </xsl:text><span class="caret"></span></a>
			<ul class="dropdown-menu">
				<li><a href="{/*/env/index-path}?nav={@name}">All reports of <xsl:value-of select="@title"/></a></li>
				<xsl:apply-templates select="sub-items/item" mode="nav"/>
			</ul>
		</li>
	</xsl:template>
	<xsl:template match="item[@report]" mode="nav">
		<li>
			<xsl:if test="@active = 'yes'"><xsl:attribute name="class">active</xsl:attribute></xsl:if>
			<a href="{/*/env/report-path}{@report}"><xsl:value-of select="@title"/></a>
		</li>
	</xsl:template>
	<xsl:template match="item[@not-found = 'yes']" mode="nav">
		<li class="disabled"><a href="#"><xsl:value-of select="@name"/> (not found)</a></li>
	</xsl:template>
	<xsl:template match="item[@url]" mode="nav">
		<li>
			<a href="{@url}">
				<xsl:if test="@target"><xsl:attribute name="target"><xsl:value-of select="@target"/></xsl:attribute></xsl:if>
				<xsl:value-of select="@title"/>
			</a>
		</li>
	</xsl:template>
	<xsl:template match="item[@onclick]" mode="nav">
		<li><a href="#" onclick="{@onclick}; return false;"><xsl:value-of select="@title"/></a></li>
	</xsl:template>
	<xsl:template match="item" mode="nav">
		<!-- a text item -->
		<li><p class="navbar-text" data-key="{@key}"><xsl:value-of select="."/></p></li>
	</xsl:template>

	<!-- Content items (ContentText): css, style and script go in <head>, the others in the body -->
	<xsl:template match="css" mode="head">
		<link rel="stylesheet" type="text/css" href="{@src}"/>
	</xsl:template>
	<xsl:template match="style" mode="head">
		<style><xsl:value-of select="." disable-output-escaping="yes"/></style>
	</xsl:template>
	<xsl:template match="script" mode="head">
		<script>
			<xsl:if test="@refid"><xsl:attribute name="id"><xsl:value-of select="@refid"/></xsl:attribute></xsl:if>
			<xsl:if test="@src"><xsl:attribute name="src"><xsl:value-of select="@src"/></xsl:attribute></xsl:if>
			<xsl:value-of select="." disable-output-escaping="yes"/>
		</script>
	</xsl:template>
	<xsl:template match="*" mode="head"/>

	<xsl:template match="html" mode="content">
		<div class="esi-content" id="{@refid}"><xsl:value-of select="." disable-output-escaping="yes"/></div>
	</xsl:template>
	<xsl:template match="text" mode="content">
		<script type="text/plain" id="{@refid}"><xsl:value-of select="."/></script>
	</xsl:template>
	<xsl:template match="link" mode="content">
		<p class="esi-content"><a href="{@src}"><xsl:value-of select="."/></a></p>
	</xsl:template>
	<xsl:template match="image" mode="content">
		<img class="esi-content img-responsive" id="{@refid}" src="{@src}" alt="{@refid}"/>
	</xsl:template>
	<xsl:template match="iframe" mode="content">
		<iframe class="esi-content" id="{@refid}" src="{@src}"></iframe>
	</xsl:template>
	<xsl:template match="*" mode="content"/>

	<!-- Input warnings, validation messages and errors -->
	<xsl:template name="messages">
		<xsl:for-each select="/*/warnings/warning">
			<div class="alert alert-warning"><b><xsl:value-of select="@name"/></b>: <xsl:value-of select="."/></div>
		</xsl:for-each>
		<xsl:for-each select="/*/validation">
			<div class="alert alert-danger esi-validation"><xsl:value-of select="."/></div>
		</xsl:for-each>
		<xsl:for-each select="/*/error">
			<div class="alert alert-danger"><xsl:value-of select="message"/></div>
		</xsl:for-each>
	</xsl:template>

	<!-- Debug information (?debug=true): one table per entry -->
	<xsl:template name="debug">
		<xsl:if test="//debug/info">
			<div class="panel panel-default esi-debug">
				<div class="panel-heading">Debug</div>
				<xsl:for-each select="//debug/info">
					<table class="table table-condensed">
						<xsl:for-each select="*">
							<tr><th><xsl:value-of select="name()"/></th><td><xsl:value-of select="."/></td></tr>
						</xsl:for-each>
					</table>
				</xsl:for-each>
			</div>
		</xsl:if>
	</xsl:template>

	<!-- A table of a result's rows written in the page: headers from dataInfo, cells in order -->
	<xsl:template name="data-table">
		<table class="table table-condensed table-striped">
			<thead>
				<tr>
					<xsl:for-each select="dataInfo/column">
						<th><xsl:value-of select="@name"/></th>
					</xsl:for-each>
				</tr>
			</thead>
			<tbody>
				<xsl:for-each select="data/row">
					<tr>
						<xsl:for-each select="*"><td><xsl:value-of select="."/></td></xsl:for-each>
					</tr>
				</xsl:for-each>
			</tbody>
		</table>
	</xsl:template>
</xsl:stylesheet>
