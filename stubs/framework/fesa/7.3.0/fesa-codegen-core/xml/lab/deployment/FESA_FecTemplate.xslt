<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the code generator's FEC stylesheet: from a deploy unit (XIncludes expanded) and the
     parameter FEC-NAME, the FEC timing file <fec>Timing.xml; the timing network is set afterwards. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="yes" encoding="UTF-8"/>
  <xsl:param name="FEC-NAME"/>
  <xsl:template match="/">
    <fec-timing fec-name="{$FEC-NAME}" deploy-unit="{/deploy-unit/information/deploy-unit-name}">
      <timing-network/>
    </fec-timing>
  </xsl:template>
</xsl:stylesheet>
