// Plain survey runner shared by index.html (the survey screen) and index-headless.html (the
// details screen's completion check). A template is {meta:{name}, questions:[{id, text, type:
// choice|boolean|text, choices, required}]}; answers are {questionId: value}.
function PRVSurvey(template, metaData, answers) {
  this.template = template;
  this.metaData = metaData;
  this.answers = answers || {};
}
PRVSurvey.prototype.isStarted = function () {
  return Object.keys(this.answers).length > 0;
};
PRVSurvey.prototype.isComplete = function () {
  var self = this;
  return (this.template.questions || []).every(function (q) {
    var a = self.answers[q.id];
    return a !== undefined && a !== null && a !== '';
  });
};
PRVSurvey.prototype.setAnswer = function (id, value) {
  this.answers[id] = value;
};
function exec(action, args, ok, fail) {
  cordova.exec(ok || function () {}, fail || function (e) { console.log(e); }, 'PRVSurveyPlugin', action, args);
}
var PRVSurveyController = {
  survey: null,
  newSurvey: function (template, metaData, overlays) {
    this.survey = new PRVSurvey(template, metaData, null);
    return true;
  },
  submitSurvey: function () {
    exec('saveSurvey', [this.survey.answers, this.survey.isComplete()]);
    return true;
  }
};
// The app calls a function of the controller or of the current survey and gets its value back.
var PRVSurveyBridge = {
  call: function (callId, target, fn, args) {
    var result = null;
    try {
      var obj = target === 'controller' ? PRVSurveyController : PRVSurveyController.survey;
      result = obj[fn].apply(obj, args || []);
    } catch (e) {
      console.log('bridge ' + fn + ': ' + e);
    }
    exec('bridgeResult', [callId, result === undefined ? null : result]);
  }
};
