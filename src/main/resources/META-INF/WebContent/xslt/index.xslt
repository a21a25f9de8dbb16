<?xml version="1.0" encoding="UTF-8"?>
<!-- The index page (ReportIndexServlet): the report directory by group, the navigation list of
     ?nav=N, the directory's contents, groups and roles. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:include href="def-commons.xslt"/>
	<xsl:output method="html" encoding="UTF-8" doctype-system="about:legacy-compat"/>

	<xsl:variable name="reportPath" select="/*/env/report-path"/>

	<xsl:template match="/">
		<html>
			<xsl:call-template name="page-head">
				<xsl:with-param name="title">Reports</xsl:with-param>
			</xsl:call-template>
			<body class="esi-index">
				<xsl:call-template name="navbar"/>
				<div class="container">
					<xsl:apply-templates select="/*/system/content/*" mode="content"/>
					<xsl:call-template name="messages"/>
					<div class="row">
						<div class="col-md-8">
							<xsl:apply-templates select="/*/nav-list"/>
							<xsl:apply-templates select="/*/directory"/>
						</div>
						<div class="col-md-4">
							<xsl:apply-templates select="/*/system/report-groups"/>
							<xsl:apply-templates select="/*/system/report-roles"/>
						</div>
					</div>
					<xsl:call-template name="debug"/>
					<p class="text-muted small esi-footer">
						<xsl:value-of select="/*/system/@software"/><xsl:text> </xsl:text><xsl:value-of select="/*/system/@version"/>
						<xsl:text> - </xsl:text><xsl:value-of select="/*/env/sys-request-time"/>
					</p>
				</div>
				<xsl:call-template name="page-scripts"/>
			</body>
		</html>
	</xsl:template>

	<!-- ?nav=N: the navigation entry and its sub-menus -->
	<xsl:template match="nav-list">
		<xsl:for-each select="nav">
			<h2><xsl:value-of select="@title"/></h2>
			<xsl:if test="item">
				<ul class="list-inline">
					<xsl:for-each select="item">
						<li><a href="{/*/env/index-path}?nav={@name}"><xsl:value-of select="@title"/></a></li>
					</xsl:for-each>
				</ul>
			</xsl:if>
		</xsl:for-each>
	</xsl:template>

	<!-- The reports, one section per group (groups in directory order), then those without a group -->
	<xsl:template match="directory">
		<xsl:variable name="dir" select="."/>
		<xsl:if test="not(/*/nav-list)"><h2>Reports</h2></xsl:if>
		<xsl:for-each select="/*/system/report-groups/group">
			<xsl:variable name="items" select="$dir/item[@group = current()/@name]"/>
			<xsl:if test="$items">
				<h3 id="group-{@name}"><a href="{/*/env/index-path}?group={@name}"><xsl:value-of select="@description"/></a></h3>
				<xsl:call-template name="report-list">
					<xsl:with-param name="items" select="$items"/>
				</xsl:call-template>
			</xsl:if>
		</xsl:for-each>
		<xsl:variable name="others" select="item[@group = '' or not(@group = /*/system/report-groups/group/@name)]"/>
		<!-- With ?group=G (request/report-group) only G's reports are shown -->
		<xsl:if test="$others and not(/*/request/report-group != '')">
			<xsl:if test="count($others) != count(item)"><h3>Other reports</h3></xsl:if>
			<xsl:call-template name="report-list">
				<xsl:with-param name="items" select="$others"/>
			</xsl:call-template>
		</xsl:if>
	</xsl:template>

	<xsl:template name="report-list">
		<xsl:param name="items"/>
		<xsl:variable name="list">
			<xsl:choose>
				<xsl:when test="/*/directory/@auto-numbering = 'yes'">ol</xsl:when>
				<xsl:otherwise>ul</xsl:otherwise>
			</xsl:choose>
		</xsl:variable>
		<xsl:element name="{$list}">
			<xsl:attribute name="class">esi-report-list</xsl:attribute>
			<xsl:for-each select="$items">
				<li>
					<a href="{$reportPath}{@name}">
						<xsl:choose>
							<xsl:when test="@title"><xsl:value-of select="@title"/></xsl:when>
							<xsl:otherwise><xsl:value-of select="@name"/></xsl:otherwise>
						</xsl:choose>
					</a>
					<xsl:for-each select="role">
						<xsl:text> </xsl:text><span class="label label-default"><xsl:value-of select="."/></span>
					</xsl:for-each>
					<xsl:if test="description != ''">
						<div class="text-muted"><xsl:value-of select="description"/></div>
					</xsl:if>
				</li>
			</xsl:for-each>
		</xsl:element>
	</xsl:template>

	<xsl:template match="report-groups">
		<div class="panel panel-default">
			<div class="panel-heading">Groups</div>
			<ul class="list-group">
				<xsl:for-each select="group">
					<li class="list-group-item">
						<a href="{/*/env/index-path}?group={@name}"><xsl:value-of select="@name"/></a>
						<xsl:if test="@description"> - <xsl:value-of select="@description"/></xsl:if>
						<xsl:for-each select="role">
							<xsl:text> </xsl:text><span class="label label-info"><xsl:value-of select="."/></span>
						</xsl:for-each>
					</li>
				</xsl:for-each>
			</ul>
		</div>
	</xsl:template>

	<xsl:template match="report-roles">
		<div class="panel panel-default">
			<div class="panel-heading">Roles</div>
			<div class="panel-body">
				<xsl:for-each select="role">
					<span class="label label-default"><xsl:value-of select="."/></span><xsl:text> </xsl:text>
				</xsl:for-each>
				<xsl:if test="@role-any = 'yes'"><span class="text-muted">Any role is accepted.</span></xsl:if>
				<xsl:if test="/*/request/report-user-roles//text()">
					<p class="esi-user-roles">Your roles:
						<xsl:for-each select="/*/request/report-user-roles//text()">
							<xsl:text> </xsl:text><span class="label label-success"><xsl:value-of select="."/></span>
						</xsl:for-each>
					</p>
				</xsl:if>
			</div>
		</div>
	</xsl:template>
</xsl:stylesheet>
