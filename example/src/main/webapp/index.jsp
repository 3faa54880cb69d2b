<p>manifest: ${applicationScope.manifest}</p>
<p>properties: ${applicationScope.properties}</p>
