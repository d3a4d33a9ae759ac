## The data of a solution as a script (written as tutor_data.js beside the static solution pages).
/* solution $problemIndex */
var hmSolutionData = {
  pid: "$problemIndex",
  stepCount: $solution.stepCount,
  stepUnitCount: $solution.stepUnitCount,
  resources: {
#foreach($sr in $solution.solutionResources.stringResources)
    "$sr.resourceKey": "$sr.stringResourceEscaped",
#end
    "": ""
  },
  mouseOvers: {
#foreach($mo in $solution.solutionResources.mouseOvers)
    "$mo.mouseOverKey": "$mo.mouseOver",
#end
    "": ""
  }
};
